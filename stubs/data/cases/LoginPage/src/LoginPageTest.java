import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * 打开本地登录页，从提示框读出账号后登录，并检查欢迎语
 */
public class LoginPageTest {

	public static void login(WebDriver driver) {
		driver.get(LoginPageTest.class.getResource("login.html").toString());
		driver.switchTo().frame(driver.findElement(By.id("notice")));
		String[] account = driver.findElement(By.id("tip")).getText().split(" / ");
		driver.switchTo().defaultContent();
		driver.findElement(By.id("user")).sendKeys(account[0]);
		driver.findElement(By.id("pass")).sendKeys(account[1]);
		driver.findElement(By.id("login")).click();
		String msg = driver.findElement(By.id("msg")).getText();
		if (!msg.equals("Welcome " + account[0])) {
			throw new AssertionError("欢迎语不对: " + msg);
		}
	}
}
