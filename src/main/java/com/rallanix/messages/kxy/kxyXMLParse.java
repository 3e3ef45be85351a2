/*
 * Removes the text inside ClientName elements from a raw byte message by scanning a Latin-1 view
 * of it with two regex matchers. The kept byte ranges are copied into an input-sized scratch
 * buffer, which is then trimmed. The opening and closing matchers advance together, so each
 * closing tag is paired with the next opening tag after it. Elapsed times are printed along the
 * way.
 */
package com.rallanix.messages.kxy;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class kxyXMLParse {
    // Returns a copy of the message with the text between each <ClientName> and </ClientName> removed.
    byte[] parseMessage(byte[] inBuf) {
        byte[] temp = inBuf;
        System.out.println("tempS length is " + temp.length);
        // Input that does not start with '<' is treated as non-XML and gives null instead of a
        // buffer.
        if (temp[0] != '<') {
            return null;
        }

        // Output can only be shorter than the input, so an input-sized buffer is enough; count
        // tracks how much of it is filled.
        byte[] tempBuf = new byte[temp.length] ;
        int count = 0;

        // one char per byte, so match positions can be used as byte offsets
        String tempS = new String(temp, StandardCharsets.ISO_8859_1);

        // Elapsed times printed below are measured from this moment.
        long default_time = System.currentTimeMillis();
        long time = System.currentTimeMillis();
        System.out.println("start parse is " + (time -default_time ) + " ms");
        String start_temp = "<ClientName>";
        String end_temp = "</ClientName>";

        // Neither tag contains regex metacharacters, so both patterns match the tags literally.
        Pattern p_start = Pattern.compile(start_temp);
        Pattern p_end = Pattern.compile(end_temp);
        Matcher m_start = p_start.matcher(tempS);
        Matcher m_end = p_end.matcher(tempS);

        int start_index =0;
        int end_index = 0;

        time = System.currentTimeMillis();
        System.out.println("start time 6.0.0 is " + (time -default_time ) + " ms");


        int tmp_start = 0;
        // Keeps everything up to and including the first opening tag; with no opening tag the
        // whole input is copied unchanged.
        if (m_start.find()) {
            start_index = m_start.end();
            count = start_index - tmp_start;
            for (int j = 0; j < count; j++) tempBuf[j] = temp[j];

            // Each pass copies from a closing tag up to the end of the next opening tag, skipping
            // the element text before it.
            while (m_end.find()) {
                end_index = m_end.start();
                if (m_start.find()) {
                    start_index = m_start.end();
                }
                // With no later opening tag, start_index stays behind end_index, so nothing is
                // copied here and the rest is left to the tail copy.
                if (start_index > end_index) {
                    for (int j = 0; j < start_index - end_index; j++) {
                        tempBuf[count + j] = temp[end_index + j];
                    }
                    count += start_index - end_index;
                }
            }
            // Copies from the last closing tag to the end; for
            // "<a><ClientName>Bob</ClientName><b/>" the prefix is 15 bytes, the closing tag starts
            // at 18, and the 17-byte tail gives 32 bytes.
            if (end_index != 0) {
                for (int j = 0; j < tempS.length() - end_index; j++) {
                    tempBuf[count + j] = temp[end_index + j];
                }
                count += tempS.length() - end_index;
            }
        } else {
            count = temp.length;
            for (int j = 0; j < count; j++) tempBuf[j] = temp[j];
        }

        // Trims the scratch buffer to the bytes actually kept.
        byte[] finalBuf = new byte[count];
        for (int j = 0; j < count; j++) {
            finalBuf[j] = tempBuf[j];
        }


        time = System.currentTimeMillis();
        System.out.println("finish parse is " + (time -default_time ) + " ms");

        if( finalBuf != null ) return finalBuf;
        else return null;
    }
}
