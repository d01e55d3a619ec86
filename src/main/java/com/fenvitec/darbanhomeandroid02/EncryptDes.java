/*
 * Turns an access type and a numeric ID into a short dashed code and back. MakeAccessCode packs a
 * three-character type prefix and the ID as four little-endian bytes into seven bytes, encrypts
 * them with DES in CFB mode, and writes the result with ToBase32. The two decoders undo this with
 * FromBase32 and decryption, then check the prefix before returning the type or the ID. Every
 * public method catches all exceptions and returns a sentinel ("" or -1) instead of throwing.
 */
package com.fenvitec.darbanhomeandroid02;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDes {

    public static String MakeAccessCode(String AccessType, int ID) {
        String txt = "";

        try {
            String key = "";
            SecretKey key_spec = new SecretKeySpec(key.getBytes(), "DES");
            IvParameterSpec iv_spec = new IvParameterSpec(key.getBytes());
            Cipher encipher = Cipher.getInstance("DES/CFB/NoPadding");
            encipher.init(Cipher.ENCRYPT_MODE, key_spec, iv_spec);
            String gpfx = "";
            if (AccessType.toUpperCase().equals("ADMIN"))
                gpfx = "";
            byte[] iDay = toByteArray(ID);
            // Plaintext layout: bytes 0-2 are the prefix characters cast to bytes, bytes 3-6 the
            // ID in little-endian order, the offsets DecodeAccessCodeID reads back.
            byte[] clrTextPlain = {(byte) gpfx.toCharArray()[0], (byte) gpfx.toCharArray()[1],
                    (byte) gpfx.toCharArray()[2], iDay[0], iDay[1], iDay[2], iDay[3]};

            byte[] cipherTextBytes = encipher.doFinal(clrTextPlain);
            txt = ToBase32(cipherTextBytes);
            // A 7-byte ciphertext (56 bits) encodes to exactly 16 characters, "XXXX-XXXX-XXXX-X",
            // so this cut removes nothing in that case.
            txt = txt.substring(0, 16);

        } catch (Exception ex) {
            return "";
        }

        return txt;
    }

    public static String DecodeAccessCodeType(String AccessCodeStr) {

        try {
            String codeStr = AccessCodeStr + "";
            String key = "";
            SecretKey key_spec = new SecretKeySpec(key.getBytes(), "DES");
            IvParameterSpec iv_spec = new IvParameterSpec(key.getBytes());
            Cipher dcipher = Cipher.getInstance("DES/CFB/NoPadding");
            dcipher.init(Cipher.DECRYPT_MODE, key_spec, iv_spec);

            byte[] dGpsDa1 = FromBase32(codeStr);
            byte[] clrTextByte = dcipher.doFinal(dGpsDa1);

            // The first three decrypted bytes, read as UTF-8, must match one of the two prefix
            // literals ignoring case; no match gives "", otherwise the first literal selects
            // "Admin" and the other "User".
            if (!((new String(clrTextByte, 0, 3, "UTF8")).equalsIgnoreCase("")) &&
                    !((new String(clrTextByte, 0, 3, "UTF8")).equalsIgnoreCase("")))
                return "";
            else
                return (new String(clrTextByte, 0, 3, "UTF8")).equalsIgnoreCase("") ? "Admin" : "User";

        } catch (Exception ex) {
            return "";
        }

    }

    public static int DecodeAccessCodeID(String AccessCodeStr) {

        try {
            String codeStr = AccessCodeStr + "";
            String key = "";
            SecretKey key_spec = new SecretKeySpec(key.getBytes(), "DES");
            IvParameterSpec iv_spec = new IvParameterSpec(key.getBytes());
            Cipher ecipher = Cipher.getInstance("DES/CFB/NoPadding");
            Cipher dcipher = Cipher.getInstance("DES/CFB/NoPadding");
            ecipher.init(Cipher.ENCRYPT_MODE, key_spec, iv_spec);
            dcipher.init(Cipher.DECRYPT_MODE, key_spec, iv_spec);

            byte[] dGpsDa1 = FromBase32(codeStr);
            byte[] clrTextByte = dcipher.doFinal(dGpsDa1);

            // Same prefix check as DecodeAccessCodeType; only a recognised prefix lets the ID be
            // read from bytes 3-6.
            if (!((new String(clrTextByte, 0, 3, "UTF8")).equalsIgnoreCase("")) &&
                    !((new String(clrTextByte, 0, 3, "UTF8")).equalsIgnoreCase("")))
                return -1;
            else
                return fromByteArray(clrTextByte, 3);

        } catch (Exception ex) {
            return -1;
        }

    }

    static byte[] toByteArray(int value) {

        byte b[] = ByteBuffer.allocate(4).putInt(value).array();

        // Reversed into little-endian order: 1 becomes {1, 0, 0, 0} and 0x01020304 becomes {4, 3,
        // 2, 1}.
        return new byte[]{b[3], b[2], b[1], b[0]};
    }

    static int fromByteArray(byte[] bytes, int offset) {

        // Reads four bytes from offset as little-endian, undoing toByteArray: {4, 3, 2, 1} at
        // offset 3 yields 0x01020304. The array needs at least offset + 4 bytes.
        return ByteBuffer.wrap(new byte[]{bytes[offset + 3], bytes[offset + 2], bytes[offset + 1], bytes[offset + 0]}, 0, 4).getInt();
    }

    /**
     * ToBase32 uses this to count real symbols, ignoring separators, when deciding where dashes
     * go.
     */
    static String stringWithoutDashes(List<Character> charlistExcel) {
        StringBuilder sb = new StringBuilder();
        for (Character ch : charlistExcel) {
            sb.append(ch.charValue());
        }
        String str = sb.toString();
        String resultStr = str.replace("-", "");
        return resultStr;
    }

    static String trimDashesFromString(List<Character> charlistExcel) {
        StringBuilder sb = new StringBuilder();
        for (Character ch : charlistExcel) {
            sb.append(ch.charValue());
        }
        String str = sb.toString();
        // Strips leading and trailing dashes only; the inner group separators stay.
        while (str.charAt(0) == '-')
            str = str.substring(1,str.length());

        while (str.charAt(str.length() - 1) == '-')
            str = str.substring(0,str.length() - 1);

        return str;
    }

    static String padLeft(String s, int lenNeeded, char padChar) {

        // A string already at or over lenNeeded is returned unchanged.
        while (s.length() < lenNeeded)
            s = padChar + s;
        return s;
    }

    static String ToBase32(byte[] cipherTextBytes) {
        char[] chbb = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T',
                'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '6', '7', '8', '9'};
        StringBuilder bStr = new StringBuilder();

        // Each byte becomes its unsigned value as eight binary digits: -1 becomes "11111111", 5
        // becomes "00000101".
        for (int i = 0; i < cipherTextBytes.length; i++) {
            byte valByte = cipherTextBytes[i];
            int iVal;
            if (valByte >= 0)
                iVal = (int) valByte;
            else
                iVal = valByte + 256;
            String valBin = padLeft(Integer.toBinaryString(iVal), 8, '0');
            bStr.append(valBin);
        }

        String conBis = bStr.toString();

        List<Character> strB32 = new ArrayList<>();

        int prsS = 0;

        // When the bit count is not a multiple of 5 the loop stops short and leaves the tail for
        // the half-chunk step; for 56 bits it takes 11 full 5-bit groups (prsS 0 to 50), each
        // mapped to one of the 32 table symbols.
        while (prsS < (conBis.length() % 5 == 0 ? conBis.length() : conBis.length() - 5)) {
            String ch5BStr = conBis.substring(prsS, prsS + 5);
            int ch5BInt = Integer.parseInt(ch5BStr, 2);
            int ixAZ = ch5BInt;
            prsS += 5;

            // A dash goes in before every fourth symbol, counted without dashes, so symbols fall
            // into groups of four; the leading dash is trimmed at the end.
            if (stringWithoutDashes(strB32).length() % 4 == 0)
                strB32.add('-');

            strB32.add(chbb[ixAZ]);

        }

        if (stringWithoutDashes(strB32).length() % 4 == 0)
            strB32.add('-');

        // Leftover bits are read as a plain number, not shifted up: 56 bits leave 1 bit, giving
        // symbol index 0 or 1.
        if (conBis.length() % 5 != 0) {     // last half chunk
            String thirdseventhChunkStr = conBis.substring((conBis.length() / 5) * 5);
            int thirdseventhChunkInt = Integer.parseInt(thirdseventhChunkStr, 2);
            int ixAZ = thirdseventhChunkInt;
            strB32.add(chbb[ixAZ]);
        }

        if (stringWithoutDashes(strB32).length() % 4 == 0)
            strB32.add('-');
        // The final symbol records how many bits the last data symbol is short of five: (5 - 56 %
        // 5) % 5 = 4 for 56 bits, 0 when the bits divide evenly. Thirteen symbols plus three
        // dashes make the 16 characters.
        int npad = (5 - (conBis.length() % 5)) % 5;
        strB32.add(chbb[npad]);

        String strB32str = trimDashesFromString(strB32);
        return strB32str;

    }

    static byte[] FromBase32(String conn) {
        String upConn = conn.toUpperCase();
        List<Character> chbb = Arrays.asList(
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T',
                'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '6', '7', '8', '9');
        // Case, dashes, spaces and dots are ignored, so a code typed in lower case or with spaces
        // still decodes.
        String x60 = upConn.replace("-", "");
        x60 = x60.replace(" ", "");
        x60 = x60.replace(".", "");

        // The last symbol is the pad count written by ToBase32 and is removed before the data
        // symbols are read.
        int npad = chbb.indexOf(x60.charAt(x60.length() - 1));
        x60 = x60.substring(0, x60.length() - 1);

        StringBuilder bStr = new StringBuilder();

        for (int iChar = 0; iChar < x60.length(); iChar++) {
            // Each symbol's table index becomes five binary digits, except the last data symbol,
            // which gets 5 - npad; a 16-character code gives 11 x 5 + 1 = 56 bits, i.e. 7 bytes.
            bStr.append(padLeft(Integer.toString(chbb.indexOf(x60.charAt(iChar)), 2), (iChar == x60.length() - 1 ? 5 - npad : 5), ('0')));
        }

        String reStrF = bStr.toString();
        // The bit count divided by 8, truncated.
        byte[] byteArr = new byte[reStrF.length() / 8];

        int ix = 0;
        for (int i = 0; i < reStrF.length(); i += 8, ix++)
            byteArr[ix] = (byte) Integer.parseInt(reStrF.substring(i, i + 8), 2);
        return byteArr;
    }

}
