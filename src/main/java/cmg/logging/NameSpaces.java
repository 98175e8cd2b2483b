/*
 * Root names of the logger namespaces; loggers are grouped by which of these their names start
 * with.
 */
package cmg.logging;

public class NameSpaces {
	public static String MODULE_PREFIX = "module";
	public static String BUSINESS_PREFIX = "business";
	public static String TRANSACTION_PREFIX = "transaction";
	public static String TRACE_PREFIX = "trace";

}
