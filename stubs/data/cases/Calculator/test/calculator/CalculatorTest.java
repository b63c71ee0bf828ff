package calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculatorTest {

	private final Calculator calculator = new Calculator();

	@Test
	public void add() {
		assertEquals(5, calculator.add(2, 3));
	}

	@Test
	public void subtract() {
		assertEquals(-1, calculator.subtract(2, 3));
	}

	@Test
	public void multiply() {
		assertEquals(6, calculator.multiply(2, 3));
	}

	@Test(expected = ArithmeticException.class)
	public void divideByZero() {
		calculator.divide(1, 0);
	}
}
