// Example: sends one message to each number with OrangeSms, then reads the account.
// Arguments: base URL, client id, client secret, token, message, then one or more numbers.
import java.util.Arrays;
import javafx.application.Platform;
import sendmessage.OrangeSms;

public class SendSms {

    public static void main(String[] args) throws Exception {
        OrangeSms sms = new OrangeSms(args[0], args[1], args[2], args[3]);
        String[] numbers = Arrays.copyOfRange(args, 5, args.length);
        String last = numbers[numbers.length - 1];
        // sendStart wants the started toolkit and its FX thread
        Platform.startup(() -> sms.sendStart(numbers, args[4]));
        // the back end's reply names the number it was sent to
        for (int i = 0; i < 100 && (sms.string == null || !sms.string.toString().contains(last)); i++) {
            Thread.sleep(100);
        }
        System.out.println(sms.string);
        System.out.println(sms.getSolde() + " units left (solde " + sms.solde + "), expires " + sms.DateExpiration);
        Platform.exit();
    }
}
