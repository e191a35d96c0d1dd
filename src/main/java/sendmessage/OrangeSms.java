/*
 * Sends text messages and reads an account balance by posting form data to PHP scripts under a
 * base URL. sendStart runs send once per phone number inside a JavaFX Service, and each call
 * overwrites the shared string field with that request's reply. getSolde posts the token, cuts the
 * unit count and expiry out of the reply text, and stores them in solde and DateExpiration.
 */
package sendmessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;

public class OrangeSms {

    /**
     * Base address that the script names are appended to with no separator, so it must end where a
     * file name can follow.
     */
    private final String URL;
    private final String ID_CLIENT;
    private final String SECRET_CLIENT;
    private final String TOKEN;

    public String DateExpiration;
    public float solde;
    /**
     * Written from the service's background thread; volatile makes each new reply visible to other
     * threads, and only the last number's reply remains.
     */
    public volatile StringBuilder string;

    //sendStart
    public StringBuilder sendStart(String[] telephones, String message) {
        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // Numbers are sent one after another in array order, and an empty array
                        // sends nothing.
                        for (String tel : telephones) {
                            string = send(tel, message);
                        }
                        return null;
                    }
                };
            }
        };
        service.stateProperty().addListener((ObservableValue<? extends Worker.State> observableValue, Worker.State oldValue, Worker.State newValue) -> {
            switch (newValue) {
                default:
                    break;
            }
        
        });
        // The task runs on a background thread. JavaFX expects start to be called on the FX
        // application thread.
        // No earlier reply stays in string; the task sets it after sendStart returns.
        string = null;
        service.start();
        return string;

    }
    
    //send
    public StringBuilder send(String tel, String message) {

        StringBuilder reply = new StringBuilder();
        try {

            URL url = new URL(URL + "sendSms.php");
            URLConnection cnx = url.openConnection();
            cnx.setDoOutput(true);
            try (PrintStream ps = new PrintStream(cnx.getOutputStream())) {

                // Only tel and message pass through encode; the four parameters are joined with
                // '&' as one form body.
                ps.print("tel=" + encode(tel));
                ps.print("&message=" + encode(message));
                ps.print("&clientSecret=" + SECRET_CLIENT);
                ps.print("&clientId=" + ID_CLIENT);

                // Reading the connection's input stream sends the posted body and waits for the
                // reply.
                cnx.getInputStream();
                String ligne;
                BufferedReader read = new BufferedReader(new InputStreamReader(cnx.getInputStream()));
                while ((ligne = read.readLine()) != null) {
                    reply.append(ligne);
                }
                read.close();

            }
        } catch (MalformedURLException ex) {
            System.err.println(" Ping @@@ " + ex.getMessage());
        } catch (IOException ex) {
            System.err.println(" Ping @@@ " + ex.getMessage());
        }

        return reply;

    }

    // form-encodes a request parameter so that '&', '+' or '%' in it stay part of the value
    private static String encode(String value) throws UnsupportedEncodingException {
        // A null value is sent as the literal text "null"; for example "a&b" becomes "a%26b".
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    public OrangeSms(String URL, String ID_CLIENT, String SECRET_CLIENT, String TOKEN) {
        this.URL = URL;
        this.ID_CLIENT = ID_CLIENT;
        this.SECRET_CLIENT = SECRET_CLIENT;
        this.TOKEN = TOKEN;
    }

    //solde + DateExpiration
    public String getSolde() {
        // Reply lines are appended after "0", so an empty reply parses as 0 and a plain "12.5"
        // reply becomes "012.5", which parses as 12.5.
        String value = "0";
        try {

            URL url = new URL(URL + "solde.php");
            URLConnection cnx = url.openConnection();
            cnx.setDoOutput(true);
            try (PrintStream ps = new PrintStream(cnx.getOutputStream())) {
                ps.print("token=" + TOKEN);
                cnx.getInputStream();
                String ligne;
                BufferedReader read = new BufferedReader(new InputStreamReader(cnx.getInputStream()));
                while ((ligne = read.readLine()) != null) {
                    value += ligne;
                   
                }
                if (value.contains("availableUnits")) {
                    // The start skips "expires" (7 characters) plus 5 more, and the end stops 3
                    // characters before "scDescription", keeping only the text between them.
                    String exp = value.substring(value.indexOf("expires") + 12, value.indexOf("scDescription") - 3);

                    // The date part and the time part around 'T' are joined with " à ".
                    DateExpiration = exp.replace("T", " \u00e0 ");
                    // The start skips the 14-character key plus 2 characters, and the end stops 2
                    // characters before "expires".
                    value = value.substring(value.indexOf("availableUnits") + 16, value.indexOf("expires") - 2);

                }
                // Both fields are updated only when this parse succeeds; a failure here is caught
                // below.
                solde = Float.valueOf(value);
                read.close();

            }
        } catch (MalformedURLException ex) {
            System.err.println(" Ping @@@ " + ex.getMessage());
        } catch (IOException ex) {
            System.err.println(" Ping @@@ " + ex.getMessage());
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            // an error reply, kept in value; solde is unchanged
            System.err.println(" Ping @@@ " + ex.getMessage());
        }

        // Returns the extracted unit text, or the "0"-prefixed raw reply when it has no
        // availableUnits key.
        return value;
    }
}
