/*
 * Adds a top-right error overlay to a text editor's decoration when its annotation model holds an
 * annotation whose type AnnotationType.contains accepts. Other objects get no overlay. The
 * listener, dispose and label-property methods do nothing, so each decorate call reads the
 * editor's current annotations afresh and nothing is cached between calls.
 */
package net.jallelia.plugin.resources.sbfl.decorator;

import java.util.Iterator;

import net.jallelia.plugin.common.AnnotationType;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class FileDecorator extends LabelProvider implements
		ILightweightLabelDecorator {

	private static JalleliaLogger logger = LoggerFactory.getLogger();

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {

	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false means no element property change is reported as affecting this
		// decorator's output.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

	}

	@Override
	public void decorate(Object obj, IDecoration decoration) {
		// Only editor objects are decorated; resources and other elements get no overlay.
		if (obj instanceof ITextEditor) {
			ITextEditor editor = (ITextEditor) obj;
			IDocumentProvider docProvider = editor.getDocumentProvider();
			// The model comes from the editor's document provider for its current input and may be
			// null, which the check below handles.
			IAnnotationModel model = docProvider.getAnnotationModel(editor
					.getEditorInput());
			if (model != null) {
				Iterator<?> iterator = model.getAnnotationIterator();
				while (iterator.hasNext()) {
					Annotation an = (Annotation) iterator.next();
					if (an != null && AnnotationType.contains(an.getType())) {
						logger.debug("Find annotation " + an.getText() + " "
								+ an.getType());
						// The overlay is added once for each matching annotation, so an editor
						// with several matches requests the same overlay several times.
						decoration.addOverlay(ImageDescriptor.createFromFile(
								FileDecorator.class, "/icons/error.gif"),
								IDecoration.TOP_RIGHT);
					} else {
						logger.debug("Annotation found : " + an.getType());
					}
				}
			} else {
				logger.debug("AnnotationModel is null.");
			}
		}
	}

}
