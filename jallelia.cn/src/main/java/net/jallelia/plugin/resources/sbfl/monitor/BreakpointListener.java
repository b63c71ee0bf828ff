/*
 * Forwards each breakpoint add, change and remove event to MonitorUtil.writeBreakpointInfor,
 * tagging the record with "add", "change" or "remove".
 */
package net.jallelia.plugin.resources.sbfl.monitor;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Tracing breakpoint additions, changes and removals.
 * 
 */
public class BreakpointListener implements IBreakpointListener {

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {

		MonitorUtil.writeBreakpointInfor(breakpoint, "add");

	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {

		// The marker delta is ignored, so only the breakpoint's current attributes are logged.
		MonitorUtil.writeBreakpointInfor(breakpoint, "change");

	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {

		MonitorUtil.writeBreakpointInfor(breakpoint, "remove");

	}

}
