/*
 * Declares named int constants for message texts, grouped into physical IO messages, IEC protocol
 * messages, and checksum or field validation messages. Each name is bound to a distinct fixed
 * value, so code can refer to a message by its name.
 */
package ch.weltador.comm.protocols.iec;

public final class IECProtocolStrings
{
    public static final int app_name = 2131034112;

    public static final int phyio_msg_no_endpint = 2131034113;
    public static final int phyio_msg_open_error = 2131034114;
    public static final int phyio_msg_open_success = 2131034115;
    public static final int phyio_msg_close_success = 2131034116;

    /**
     * Values in this group are not in declaration order: read_success holds the higher value and
     * readout_success the lower one, so code must use the names rather than assume a sequence.
     */
    public static final int iec_msg_ident_error = 2131034117;
    public static final int iec_msg_read_success = 2131034119;
    public static final int iec_msg_readout_success = 2131034118;
    public static final int iec_msg_write_success = 2131034120;
    public static final int iec_msg_progmode_success = 2131034121;
    public static final int iec_msg_progmode_failure = 2131034122;
    public static final int iec_msg_byte_expected = 2131034123;
    public static final int iec_msg_cheksum_error = 2131034124;
    public static final int iec_msg_baudrate = 2131034125;
    public static final int iec_syntax_error = 2131034126;
    public static final int iec_msg_readout_line_to_long = 2131034127;
    public static final int iec_msg_timeout_occurred = 2131034128;

    /**
     * Validation constants come in pairs per field: one for an invalid character, one for an
     * invalid length or value.
     */
    public static final int iec_chk_invalid_char_in_code = 2131034129;
    public static final int iec_chk_invalid_len_in_code = 2131034130;
    public static final int iec_chk_invalid_char_in_data = 2131034131;
    public static final int iec_chk_invalid_len_in_data = 2131034132;
    public static final int iec_chk_invalid_char_in_unit = 2131034133;
    public static final int iec_chk_invalid_len_in_unit = 2131034134;
    public static final int iec_chk_invalid_char_in_data_num = 2131034135;
    public static final int iec_chk_invalid_val_in_data_num = 2131034136;

}
