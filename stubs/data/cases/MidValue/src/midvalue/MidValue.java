package midvalue;

/**
 * 三个整数的中间值（含一个错误）
 */
public class MidValue {

	public static int mid(int x, int y, int z) {
		if (y < z) {
			if (x < y) {
				return y;
			} else if (x < z) {
				return y;
			}
		} else if (x > y) {
			return y;
		} else if (x > z) {
			return x;
		}
		return z;
	}
}
