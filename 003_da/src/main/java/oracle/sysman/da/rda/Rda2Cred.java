/*
 * Runs a command-line entry point whose mode comes from the first argument: -X runs a command
 * through Rda2CredSs.runRda, -V prints a version string, and -M reads key='value' settings from
 * standard input, then passes the first line starting with a slash to Rda2CredSs.manageRequest.
 * For -X and -M, the exit code is the value Rda2CredSs returns, or 1 when it throws.
 */
package oracle.sysman.da.rda;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import oracle.sysman.da.security.Rda2CredSs;

public class Rda2Cred {

    public static void main(String[] args) throws InterruptedException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        Hashtable<String, Object> hashtable = new Hashtable();
        // Moves -DIR= and -TRC= options into the table and keeps the other arguments, in order,
        // after the fixed first element rda.sh; e.g. -X -DIR=d -TRC=0x10 go gives dir=d, lvl=16
        // (Integer.decode accepts hex) and the command {rda.sh, go}.
        if (args[0].equals("-X")) {
            int i = args.length;
            String[] rdaArgs = new String[i];
            int j = 0;
            rdaArgs[0] = "rda.sh";
            for (i = 1; i < args.length; ++i) {
                if (args[i].startsWith("-DIR=")) {
                    hashtable.put("dir", args[i].substring(5));
                } else if (args[i].startsWith("-TRC=")) {
                    hashtable.put("lvl", Integer.decode(args[i].substring(5)));
                } else {
                    ++j;
                    rdaArgs[j] = args[i];
                }
            }
            String[] rdaCommand = new String[j + 1];
            for (i = 0; i <= j; ++i) {
                rdaCommand[i] = rdaArgs[i];
            }
            // Exit code 2 when command arguments are given without a -DIR= directory.
            if (!hashtable.containsKey("dir") && j > 0) {
                System.exit(2);
            }
            hashtable.put("rda", rdaCommand);
            try {
                Rda2CredSs rda2Cred = new Rda2CredSs(hashtable);
                i = rda2Cred.runRda();
                System.exit(i);
            } catch (Exception exception) {
                System.exit(1);
            }
        } else if (args[0].equals("-V")) {
            System.out.println("2.12.44");
        } else if (args[0].equals("-M")) {
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    int age = line.indexOf("='");
                    int bge;
                    // The value runs from the first =' to the last quote, so K='a'b' stores a'b
                    // under K.
                    if ((age > 0) && ((bge = line.lastIndexOf("'")) > 0) && (bge > age)) {
                        hashtable.put(line.substring(0, age), line.substring(age + 2, bge));
                    } else if (line.startsWith("/")) {
                        Rda2CredSs rda2Cred = new Rda2CredSs(hashtable);
                        int i = rda2Cred.manageRequest(line);
                        System.exit(i);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                System.exit(1);
            }
        }
    }
}
