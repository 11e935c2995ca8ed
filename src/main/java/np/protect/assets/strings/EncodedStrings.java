/*
 * Holds a single encoded text block in a public static field; the class has no methods, so reading
 * and decoding the value is left to other code.
 */
package np.protect.assets.strings;

public class EncodedStrings {
	/**
	 * The literal pieces join into one fixed string, but the field is not final, so any code in
	 * the program can reassign it at runtime.
	 */
	public static String encodedString =
			"iutLCBpO1wfpLchclcaez1dgu0iLbzAUZqI5m9E+5GZgvBNBN7L3vd4vDCnHPh93Kaa593sPlwtTa2SXLGb4tjs+/QYsvEpEvyG6SRftp4jM/a2Afy13oyDu6lWTblnemVrAhl0rIVH/nSNQnIvTxFmtwiMCVAhe8659MfYlA7s/SICwoFDe" +
					"+WXi5ofdgRh9V/S4ptmb76ApaW8fZVJ2spFe5FHTI9P/g1CZn4FF+UpQuIVq6vz+E0gyhWwv1lRwDhbYwOyBS8u962msy7hqKwhOPHjyEAD4gJ9fGASNln9Ld2R7BtqSK/nq1OsOk8AMmdRn0ssgfLB+AXlJ2JmsQFH3qeeY+725" +
					"JkG65Uet/azzVkG92jaBRdYq3QlMHIRj4EQ286w7MlcRXUb68z52l/oWqvs20je6hsBfHjKegZgjWkBygtijvU0Gte7DxFdzettAnYNEzOelmwGVBfcWYrPXRWJe8hynKUWIIriu7Wskn72RQTUc8NhkPaAlNEVnjCJKTnZ" +
					"J+4HWrPqSN6X8LMLewzO744RzcgjhX1nrT3xnkEqwEvSBexCuluKncY5mOP3SzneCenu9jgmpN8ZVDWDuWeyyBvPJoLzvZHWS4UhObbcEtoSgNlqegP3mETBhCBTke9gx6rVcmEeDmj/CoyhUnPD07ZSUi1Ajy7/OHOGlM5i" +
					"MS/OUHTMXu0dOWT5OPkbD9WmgJqbgDvv4mijotCKFhImEEeT3wILYE7qPrxm+54EEpR0hfzvzYBNZh7LkBT/yIQriOUkPuHdXkmhaE0s//3xcHVpNmekSobyliyh3+a+/7QEhlEPjK4N2QQDX67hAP3lpW84D866ESdRH2g==";

}
