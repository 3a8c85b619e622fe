package zenvatia.util.password;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;

/**
 * Reads a typed line, such as a password, without echoing it where
 * there is a console; else the line is read from standard input.
 */
public class InputEraser {

  /**
   * Method readLine
   *
   * @return   the line typed, without its line end
   *
   * @throws  IOException  if standard input ends before a line is read
   */
  public static String readLine() throws IOException {
    Console console = System.console();
    if (console != null) {
      // At end of input readPassword returns null, which is turned into the same exception as on
      // the standard input path.
      char[] line = console.readPassword();
      if (line == null) {
        throw new IOException("end of input");
      }
      return new String(line);
    }

    // byte by byte, so that later lines stay unread for the next call
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = System.in.read()) != '\n') {
      if (c == -1) {
        if (line.size() == 0) {
          throw new IOException("end of input");
        }
        // A last line without a line end is still returned; only an end of input with nothing read
        // throws.
        break;
      }
      // Dropping every carriage return gives the same line for CRLF and LF line ends.
      if (c != '\r') {
        line.write(c);
      }
    }
    // decoded with the platform's charset, as the console decodes it
    return line.toString();
  }
}
