package triangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TriangleTest {

	@Test
	public void equilateral() {
		assertEquals("equilateral", Triangle.classify(2, 2, 2));
	}

	@Test
	public void isosceles() {
		assertEquals("isosceles", Triangle.classify(2, 2, 3));
	}
}
