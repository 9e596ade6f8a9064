package com.brilevel.ltkm.tablemodels;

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
		if (order != DESCENDING_ORDER)
			order = ASCENDING_ORDER;

		this.order = order;
		this.attribid = attribid;
	}

	public int compare(Object unit1, Object unit2)
	{
		SANCryptainer cryptainer = ((SANCryptainerDisplayUnit)unit1).getSANCryptainer();
		SANCryptainer otherCryptainer = ((SANCryptainerDisplayUnit)unit2).getSANCryptainer();

		switch (attribid) {

			case 911:
				return order * (((SANCryptainerDisplayUnit)unit1).getKeyName().compareTo(((SANCryptainerDisplayUnit)unit2).getKeyName()));

			case 200:
				return order * (cryptainer.getHostPortWWN().compareTo(otherCryptainer.getHostPortWWN()));

			case 201:
				return order * (cryptainer.getPortWWN().compareTo(otherCryptainer.getPortWWN()));

			case 202:
				return order * (cryptainer.getLun().compareTo(otherCryptainer.getLun()));

			case 2: // the cryptainer key ID, taken from the mapping rather than the SAN cryptainer.
				return order * (((SANCryptainerDisplayUnit)unit1).getMapping().getCryptainerKeyID()).compareTo(((SANCryptainerDisplayUnit)unit2).getMapping().getCryptainerKeyID());

			case 3: // the key version, taken from the mapping rather than the SAN cryptainer.
				return order * (new Long(((SANCryptainerDisplayUnit)unit1).getMapping().getVersion())).compareTo((new Long(((SANCryptainerDisplayUnit)unit2).getMapping().getVersion())));

			case 203:
				return order * (cryptainer.getInfo().compareTo(otherCryptainer.getInfo()));

			default:
				return 0;
		}
	}
}
