package com.lanvebex.CESDatabaseUpdate.cesdbserver;

import java.io.Console;
import java.io.IOException;

class PasswordField {
	
	/**
	 * Method to read the password without echoing it on the console.
	 * Without a console (input piped) the line is read as any other input.
	 * @return the password typed by the user
	 * @throws IOException
	 */
	public String readPassword(String prompt) throws IOException
	{
		Console console = System.console();
		// readPassword gives null at the end of input; that null is passed back instead of being
		// made into a string.
		if (null == console)
			return CESDBUpdate.getInputValue(prompt);
		
		char[] password = console.readPassword("%s", prompt);
		if (null == password)
			return null;
		return new String(password);
	}
}
