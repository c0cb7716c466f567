package com.lordara.license.crypto;

public class HOTP {


    private static final int[] LUHN_DOUBLE = new int[] { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };
    private static final int[] POWERS_OF_TEN = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

    /**
     * Calculate the LUHN check digit for the passed value.
     *
     * @param value a stream of digits
     * @return the checksum digit
     */
    public int checkSum(long value, int numDigits) {
        int sum = 0;
        int digitCount = numDigits;
        boolean doubleDigit = true;
        while (0 < digitCount--) {
            int digit = (int) (value % 10);
            value /= 10;

            if (doubleDigit) {
                digit = LUHN_DOUBLE[digit];
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }

        int mod = sum % 10;
        if (mod > 0) {
            mod -= 10;
        }

        return -mod ^ 0;
    }

    public byte[] hmacSHA1(byte[] keyBytes, byte[] text) {
        HmacSHA1 mac = new HmacSHA1();
        mac.engineInit(keyBytes);
        mac.engineUpdate(text, 0, text.length);
        return mac.engineDoFinal();
    }

    /**
     * This method generates an OTP value for the given
     * set of parameters.
     *
     * @param secret       the shared secret
     * @param movingFactor the counter, time, or other value that
     *                     changes on a per use basis.
     * @param codeDigits   the number of digits in the OTP, not
     *                     including the check digit, if any.
     * @param addChecksum  a flag that indicates if a check digit
     *                     should be appended to the OTP.
     * @param truncationOffset the offset into the MAC result to
     *                         begin truncation.  If it is out of range,
     *                         the low nibble of the last MAC byte
     *                         is used as the offset.
     * @return A numeric String in base 10 that includes
     *         {@code codeDigits} digits plus the optional checksum
     *         digit if requested.
     */
    public String generateOTP(byte[] secret,
                              long movingFactor,
                              int codeDigits,
                              boolean addChecksum,
                              int truncationOffset) {


        int resultDigits = addChecksum ? codeDigits + 1 : codeDigits;


        byte[] text = new byte[8];
        for (int i = text.length - 1; i >= 0; i--) {
            text[i] = (byte) (movingFactor & 0xff);
            movingFactor >>= 8;
        }

        // Calculate the hmac for the current movingFactor
        byte[] hash = hmacSHA1(secret, text);

        // Use the offset if we passed a valid value, otherwise just put the last nibble
        int offset = hash[hash.length - 1] & 0xf;
        if (truncationOffset >= 0 && truncationOffset < (hash.length - 4)) {
            offset = truncationOffset;
        }

        // put selected bytes into result int
        int binary =
            ((hash[offset] & 0x7f) << 24) |
            ((hash[offset + 1] & 0xff) << 16) |
            ((hash[offset + 2] & 0xff) << 8) |
            (hash[offset + 3] & 0xff);

        int otp = binary % POWERS_OF_TEN[codeDigits];

        if (addChecksum) {
            otp = (otp * 10) + checkSum(otp, codeDigits);
        }
        String result = Integer.toString(otp);

        while (result.length() < resultDigits) {
            result = "0" + result;
        }
        return result;
    }
}
