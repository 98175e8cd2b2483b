package cmg.services;

/**
 * Version - Contains product and version information.
 *
 */

public class Version {

	/**
	 * The version of the product
	 */
	public static final String VERSION = "5.0";

	/**
	 * The current build number
	 */
	public static final int BUILD_NUMBER = 408;

	/**
	 * The build date
	 */
	public static final String BUILD_DATE = "Mon Apr 07 14:27:11 2008";

	/**
	 * The vendor name
	 */
	public static final String VENDOR_NAME = "Acme Vendor";

	/**
	 * The default URL for the vendor
	 */
	public static final String VENDOR_URL = "http://www.vendor.example";

	/**
	 * The default location for the product (city/country)
	 */
	public static final String VENDOR_LOCATION = "Sweden";

	/**
	 * The name of the product
	 */
	public static final String PRODUCT_NAME = "Acme Multi Mediation";

	/**
	 * The product number of the product
	 */
	public static final String PRODUCT_CODE = "CXC_132_9680_A3_R2A";

	/**
	 * The module name
	 */
	public static final String MODULE_NAME = "Online mediation";

	/**
	 * The copyright notice for the product
	 */
	public static final String COPYRIGHT_TEXT = "Copyright 1999-2007 Acme Vendor, http://www.vendor.example";

	/**
	 * The product number of the license generator to be used for the product
	 */
	public static final String LICENSE_GENERATOR_PRODUCT_NUMBER = "CAX 106 0084/21 R2A";
}
