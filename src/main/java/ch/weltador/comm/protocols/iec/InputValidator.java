/*
 * Validates code, data, unit and number fields. Each check returns true, or stores a message from
 * the context's resources and returns false; takeError hands that message back once. Length is
 * tested before characters, so an over-long string with bad characters reports only the length
 * error.
 */
package ch.weltador.comm.protocols.iec;

import android.content.Context;

import java.math.BigInteger;

/**
 * This InputValidator is a helper class that validates the input of IEC data set fields.
 */
public class InputValidator {
    private Context context;
    /**
     * Static, so every instance shares one slot; a new failure overwrites a message not yet taken,
     * and the slot is null before any failure.
     */
    private static String lastError;
    public InputValidator(Context context) {
        this.context = context;
    }

    private void setError(final String error) {
        lastError = error;
    }
    /**
     * Clears to an empty string, so a repeat call without a new failure returns an empty string.
     */
    public String takeError() {
        String res = lastError;
        lastError = "";
        return res;
    }

    /**
     * matches needs the whole string to fit the pattern, and an empty string passes both checks.
     */
    public boolean validateCode(final String val) {
        boolean success = false;
        if (val.length() > 16) {
            setError(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_len_in_code));
        } else if (!val.matches("[^[\\x00-\\x1F()!/]]*")) {
            setError(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_char_in_code));
        } else {
            success = true;
        }
        return success;
    }

    public boolean validateNumber(final String val, final int minVal, final int maxVal) {
        boolean success = false;
        // An empty string passes this digit check and then fails in the next branch with the range
        // message; leading zeros pass, so "007" in range 1..10 compares as 7.
        if (!val.matches("[\\d]*")) {
            setError(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_char_in_data_num));
        } else if (val.isEmpty()) {
            setError(String.format(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_val_in_data_num), minVal, maxVal));
        } else {
            // BigInteger takes any digit string, so one beyond the int range is out of range too.
            BigInteger num = new BigInteger(val);
            if (num.compareTo(BigInteger.valueOf(minVal)) < 0 || num.compareTo(BigInteger.valueOf(maxVal)) > 0) {
                setError(String.format(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_val_in_data_num), minVal, maxVal));
            } else {
                success = true;
            }
        }
        return success;
    }

    public boolean validateData(final String val) {
        boolean success = false;
        // Data may hold 32 characters, twice the code and unit limit.
        if (val.length() > 32) {
            setError(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_len_in_data));
        } else if (!val.matches("[^[\\x00-\\x1F()!/\\*]]*")) {
            setError(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_char_in_data));
        } else {
            success = true;
        }
        return success;
    }

    public boolean validateUnit(final String val) {
        boolean success = false;
        if (val.length() > 16) {
            setError(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_len_in_unit));
        } else if (!val.matches("[^[\\x00-\\x1F()!/]]*")) {
            setError(context.getResources().getString(IECProtocolStrings.iec_chk_invalid_char_in_unit));
        } else {
            success = true;
        }
        return success;
    }
}
