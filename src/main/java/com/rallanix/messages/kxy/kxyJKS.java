package com.rallanix.messages.kxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class kxyJKS {

    public static void main(String[] args) {
        try {

            if (args.length == 1
                    && (args[0].equalsIgnoreCase("-HELP")
                    || args[0].equals("-?"))) {
                System.out.println("Usage: kxyJKS <keyStore> <password>");
                System.exit(1);
            } else if (args.length != 2) {
                System.out.println("ERROR: Invalid number of arguments."
                        + "\nUsage: kxyJKS <keyStore> <password>");
                System.exit(1);
            }

            String keyStore = args[0];
            String password = args[1];

            // make sure the keyStore exists

            File keyFile = new File(keyStore);

            if (!keyFile.exists() || keyFile.isDirectory()) {
                System.out.println("ERROR: Invalid keystore " + keyStore);
                System.exit(1);
            }

            // the crd file sits beside the keyStore, with its extension replaced by .crd

            String keystoreName = keyFile.getName();
            String keyStoreDir = keyFile.getParent();
            String crdDir;

            if (keyStoreDir == null) {
                crdDir = "";
            } else {
                crdDir = keyStoreDir + File.separator;
            }

            int index = keystoreName.lastIndexOf(".");
            if (index != -1) {
                keystoreName =
                        keystoreName.substring(0, index);
            }

            String crdFile = crdDir + keystoreName + ".crd";

            // encode the password and write out the crd file

            writeMessage(new File(crdFile),
                    encode(password.getBytes()));

            System.out.println("Successfully created file: " + crdFile);

        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    public static void writeMessage(File fName, byte[] msg)
            throws Throwable {
        FileOutputStream foutput =
                new FileOutputStream(fName.getAbsolutePath(), false);

        try {
            foutput.write(msg);
            foutput.flush();
        } finally {
            foutput.close();
        }
    }

    public static byte[] encode(byte[] bytes) throws Throwable {

        byte[] retVal = null;
        byte[] numbers = new byte[10];
        Vector segments = new Vector();

        // break the password into 8 bit pieces
        for (int segIdx = 0; segIdx < bytes.length; segIdx++) {
            byte numPos = 0;
            int segment =
                    bytes[segIdx];

            // if the byte is negative, turn it into a positive value
            // for which we can sanely calculate a base five value
            if (segment < 0) {
                segment +=
                        256;

            }

            do {
                numbers[numPos++] =
                        (byte) (segment % 5);
                segment /= 5;
            } while (segment != 0);

            byte[] segCopy =
                    new byte[numPos + 1];
            segCopy[0] =
                    numPos;

            // the leading count lets the decode side rebuild the segment
            for (byte copyIdx = 0; copyIdx < numPos; copyIdx++) {
                segCopy[copyIdx + 1] = numbers[copyIdx];
            }

            segments.add(segCopy);
        }

        // use the segments to craft up the return value

        int retLen = 0;
        for (int retIdx = 0; retIdx < segments.size(); retIdx++) {
            retLen += ((byte[]) segments.get(retIdx)).length;
        }

        retVal = new byte[retLen];
        int retPos = 0;
        for (int retIdx = 0; retIdx < segments.size(); retIdx++) {
            byte[] seg = (byte[]) segments.get(retIdx);
            for (int segPos = 0; segPos < seg.length; segPos++) {
                retVal[retPos++] = seg[segPos];
            }
        }

        return retVal;
    }

    public static String getPassword(String keyStore) throws Throwable {

        // make sure the keyStore exists

        File keyStoreFile =
                new File(keyStore);

        if (!keyStoreFile.exists() || keyStoreFile.isDirectory()) {
            throw new Throwable("Invalid keystore: " + keyStore);
        }

        // the crd file sits beside the keyStore, with its extension replaced by .crd

        String keystoreName =
                keyStoreFile.getName();

        String keyStoreDir =
                keyStoreFile.getParent();

        String crdDir;
        if (keyStoreDir == null) {
            crdDir =
                    "";
        } else {
            crdDir =
                    keyStoreDir + java.io.File.separator;
        }

        int index =
                keystoreName.lastIndexOf(".");

        if (index != -1) {
            keystoreName =
                    keystoreName.substring(0, index);
        }

        String crdFile =
                crdDir + keystoreName + ".crd";

        // fetch the bytes so we can decode them

        byte[] passwdBytes =
                readMessage(new File(crdFile));

        byte[] decodedBytes =
                decode(passwdBytes);

        return new String(decodedBytes);
    }

    public static byte[] decode(byte[] encodedBytes) throws Throwable {
        int bytePos = 0;
        byte segmentLen = 0;
        byte[] retVal = null;
        Vector segments = new Vector();

        while (bytePos < encodedBytes.length) {
            int actualNum =
                    0;
            int multiplier =
                    1;

            // how many five based number are used to represent the
            // 8 bit number; stored in the first byte of the segment

            segmentLen =
                    encodedBytes[bytePos++];

            // build up the actual number

            for (byte segmentIdx = 0; segmentIdx < segmentLen; segmentIdx++) {
                actualNum +=
                        (encodedBytes[bytePos++] * multiplier);
                multiplier *=
                        5;
            }

            // this byte was a part of a negative value
            if (actualNum > 127) {
                actualNum -=
                        256;
            }

            // we'll place the decoded value into a temp segment

            byte[] segment =
                    new byte[1];
            segment[0] =
                    (byte) actualNum;

            segments.add(segment);
        }

        // return value is all the bytes we built like bricks
        retVal = new byte[segments.size()];
        for (int retIdx = 0; retIdx < segments.size(); retIdx++) {
            retVal[retIdx] = ((byte[]) segments.get(retIdx))[0];
        }

        return retVal;
    }

    public static byte[] readMessage(File fName)
            throws Throwable {
        FileInputStream finput =
                new FileInputStream(fName);

        byte[] msg;
        try {
            msg =
                    new byte[finput.available()];
            finput.read(msg);
        } finally {
            finput.close();
        }

        return msg;
    }
}
