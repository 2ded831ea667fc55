/*
 * Loads JDBC settings from the properties file named by the first argument and runs one HSMManager
 * over that connection. It calculates a CVV and verifies it, then sets a PIN offset and verifies a
 * fixed PIN block. The manager's HSM link is closed before the try block closes the JDBC
 * connection.
 */
import com.i2c.hsm.api.HSMResponse;
import com.i2c.hsmwrapper.HSMManager;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Builds a manager for card program "1" on the database that the settings file names, and prints
 * what the HSM answers for card 4123456789012345.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		// With no argument, args[0] throws before any file or connection is opened.
		try (FileInputStream in = new FileInputStream(args[0]))
		{
			settings.load(in);
		}
		try (Connection conn = DriverManager.getConnection(settings.getProperty("connection"),
				settings.getProperty("userName"), settings.getProperty("password")))
		{
			String card = "4123456789012345";
			HSMManager manager = new HSMManager("", conn, "1");
			HSMResponse cvv = manager.calculateCVV(card);
			System.out.println("calculateCVV: " + cvv.getResponseCode() + " " + cvv.getResponseData());
			// The CVV that calculateCVV just returned is passed back unchanged.
			System.out.println("verifyCVV: " + manager.verifyCVV(card, cvv.getResponseData()).getResponseCode());
			HSMResponse offset = manager.setPin(card, "1234", 4);
			System.out.println("setPin: " + offset.getResponseCode() + " " + offset.getResponseData());
			System.out.println("varifyPinBlock: "
					+ manager.varifyPinBlock(card, "DDDED427C7FC1DC9", 4, conn).getResponseCode());
			manager.closeHSMConnection();
		}
	}
}
