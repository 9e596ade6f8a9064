package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.unitobjects.SANCryptainerDisplayUnit;

import java.util.Comparator;

/**
 * SANCryptainerComparator implements the Comparator interface to allow comparison
 * between SANCryptainerDisplayUnit objects based on specified field .
 *
 */
public class SANCryptainerComparator
		implements Comparator
{
	private int order = SANCryptainerComparator.ASCENDING_ORDER;
	private int attribid;

	public static int ASCENDING_ORDER = 1;
	public static int DESCENDING_ORDER = -1;

	/**
	 * Constructor for SANCryptainerComparator object.
	 * @param attribid The field to be used for comparison.
	 * @param order The order in which the compare method should return results,
	 * either ASCENDING_ORDER or DESCENDING_ORDER. any other value defaults to
	 * ASCENDING_ORDER.
	 */
	public SANCryptainerComparator(int attribid, int order)
	{
		// Any order other than DESCENDING_ORDER becomes ascending, so order is always 1 or -1.
		// Multiplying flips the sign: a natural result of 3 becomes -3 in descending order.
		if (order != DESCENDING_ORDER)
			order = ASCENDING_ORDER;

		this.order = order;
		this.attribid = attribid;
	}

	/**
	 * Both arguments must be SANCryptainerDisplayUnit, or the casts throw.
	 */
	public int compare(Object unit1, Object unit2)
	{
		SANCryptainer cryptainer = ((SANCryptainerDisplayUnit)unit1).getSANCryptainer();
		SANCryptainer otherCryptainer = ((SANCryptainerDisplayUnit)unit2).getSANCryptainer();

		switch (attribid) {

			case CryptainerKey.ATTRIB_CRYPTAINERKEY_NAME:
				return order * (((SANCryptainerDisplayUnit)unit1).getKeyName().compareTo(((SANCryptainerDisplayUnit)unit2).getKeyName()));

			case SANCryptainer.ATTRIB_HOST_PORT_WWN:
				return order * (cryptainer.getHostPortWWN().compareTo(otherCryptainer.getHostPortWWN()));

			case SANCryptainer.ATTRIB_PORT_WWN:
				return order * (cryptainer.getPortWWN().compareTo(otherCryptainer.getPortWWN()));

			case SANCryptainer.ATTRIB_LUN:
				return order * (cryptainer.getLun().compareTo(otherCryptainer.getLun()));

			case SANCryptainer.ATTRIB_CRYPTAINER_CRYPTKEYID: // the cryptainer key ID, taken from the mapping rather than the SAN cryptainer.
				return order * (((SANCryptainerDisplayUnit)unit1).getMapping().getCryptainerKeyID()).compareTo(((SANCryptainerDisplayUnit)unit2).getMapping().getCryptainerKeyID());

			case SANCryptainer.ATTRIB_CRYPTAINER_KEYVERSION: // the key version, taken from the mapping rather than the SAN cryptainer.
				// The primitive version is boxed to Long so compareTo can be used.
				return order * (new Long(((SANCryptainerDisplayUnit)unit1).getMapping().getVersion())).compareTo((new Long(((SANCryptainerDisplayUnit)unit2).getMapping().getVersion())));

			case SANCryptainer.ATTRIB_CRYPTAINER_INFO:
				return order * (cryptainer.getInfo().compareTo(otherCryptainer.getInfo()));

			// Unknown field ids compare everything as equal. Arrays.sort on objects is stable, so
			// the rows keep their current order.
			default:
				return 0;
		}
	}
}
