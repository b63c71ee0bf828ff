package midvalue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MidValueTest {

	@Test
	public void ascending() {
		assertEquals(2, MidValue.mid(1, 2, 3));
	}

	@Test
	public void descending() {
		assertEquals(2, MidValue.mid(3, 2, 1));
	}

	@Test
	public void allEqual() {
		assertEquals(5, MidValue.mid(5, 5, 5));
	}

	@Test
	public void lastInMiddle() {
		assertEquals(4, MidValue.mid(5, 3, 4));
	}

	@Test
	public void firstTwoEqual() {
		assertEquals(3, MidValue.mid(3, 3, 5));
	}

	@Test
	public void firstInMiddle() {
		assertEquals(2, MidValue.mid(2, 1, 3));
	}

	@Test
	public void firstInMiddleFarApart() {
		assertEquals(4, MidValue.mid(4, 1, 5));
	}
}
