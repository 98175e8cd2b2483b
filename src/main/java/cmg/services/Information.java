/*
 * Publishes start time, product, version and vendor details as JVM system properties, and prints a
 * short banner from them.
 */
package cmg.services;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Information {

    public static final String DATE_FORMAT = "dd MMM HH:mm:ss yyyy zzz";

    /**
     * Every call overwrites these properties, so the recorded start time is that of the latest
     * call.
     */
    public static void setInformation() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

        // The time is formatted in the JVM's default time zone, whose name is appended by the
        // pattern's zone field.
        System.setProperty("cmg.starttime", dateFormat.format(new Date()));
        System.setProperty("emm.productname", "Sample Product Suite");

        System.setProperty("emm.modulename", "Online mediation");
        System.setProperty("emm.version", "Online mediation");
        System.setProperty("cmg.version", "5.0");
        System.setProperty("cmg.version.build", Integer.toString(408));
        System.setProperty("cmg.version.productcode", "CXC_132_9680_A3_R2A");
        System.setProperty("cmg.version.date", "Mon Apr 07 14:27:11 2008");

        System.setProperty("cmg.vendor", "Example Vendor Ltd");
        System.setProperty("cmg.vendor.url", "http://www.vendor.example");
        System.setProperty("cmg.vendor.location", "Sweden");
        System.setProperty("cmg.vendor.copyright", "Copyright 1999-2007 Example Vendor Ltd, http://www.vendor.example");
    }

    public static void printInformation() {
        // Sets the properties first so the reads below never find them unset.
        setInformation(); // anyway, can't hurt harvesting the time and system info.
        System.out.println(System.getProperty("emm.productname"));
        System.out.println(System.getProperty("emm.version") + " (" + System.getProperty("cmg.version.productcode") + ")");
        System.out.println(System.getProperty("cmg.vendor.copyright"));
        System.out.println();
    }
}
