package com.rallanix.messages.kxy;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSecurityExit;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

class kxySecurityExit implements MQSecurityExit {

        public byte[] securityExit(MQChannelExit  channelExitParms,
         MQChannelDefinition  channelDefinition,
         byte[]  agentBuffer)
        {
          byte [] exitResponse = new byte[0];
          FileOutputStream out = null;
          PrintStream p = null;
          String securityMsg = (agentBuffer != null && agentBuffer.length > 0) ? new String(agentBuffer) : new String("");
          try {


            out = new FileOutputStream("c:/exampleuser/win/pem/j.txt", true);
            p = new PrintStream(out,true);


          p.println("" + new Date() + ": ChannelName(" + channelDefinition.channelName.trim() +
                 "), ChannelType(" + "MQCHT_CLNTCONN" + "), ExitReason(" +
                 getExitReason(channelExitParms) +
                 "), SecurityMessage(" + securityMsg + ")");



	    out.close();
	    p.close();
          // a log that can't be written leaves the exchange below to go on
          } catch(Throwable e){e.printStackTrace();}
          try {

          switch (channelExitParms.exitReason) {
          case 11: // MQXR_INIT
	    channelExitParms.exitResponse = 0;
	    break;
          case 12: // MQXR_TERM
	    channelExitParms.exitResponse = 0;
	    break;
          case 16: // MQXR_INIT_SEC
	    {  
	    channelExitParms.exitResponse = 0;
	    }
            break;
          case 29: // MQXR_SEC_PARMS
            System.out.println("remoteUserId: " + channelDefinition.remoteUserId);
	    channelExitParms.exitResponse = 0;
	    exitResponse = null;
            break;
          case 15: // MQXR_SEC_MSG
	    {  
                  // answer each expected message of the peer, -4 sends a reply
                  if (securityMsg.equals("Hello")) {
                      channelExitParms.exitResponse = -4;
		      exitResponse = new String("Hello").getBytes();
                  }
                  else if (securityMsg.equals("Credentials?")) {
		      channelExitParms.exitResponse = -4;
		      exitResponse = new String("******").getBytes();
                  }
                  else if (securityMsg.equals("OK")) {
			channelExitParms.exitResponse = -4;
			exitResponse = new String("Good bye").getBytes();
                  }
                  else if (securityMsg.equals("Good bye")) {
		      channelExitParms.exitResponse = 0;
                           }
                  else {
		      channelExitParms.exitResponse = -1;
                      }
	    }
            break;
          case 14: // MQXR_XMIT

	        channelExitParms.exitResponse = 0;
	        break;
          default:
	    channelExitParms.exitResponse = 0;
	    break;
        }

        } catch(Throwable e){e.printStackTrace();}

          return exitResponse;
        }

        static String getExitReason(MQChannelExit channelExitParms) {
        String s = null;
        switch (channelExitParms.exitReason) {
        case 11: s = "MQXR_INIT"; break;
        case 12: s = "MQXR_TERM"; break;
        case 16: s = "MQXR_INIT_SEC"; break;
        case 29: s = "MQXR_SEC_PARMS"; break;
        case 15: s = "MQXR_SEC_MSG"; break;
        case 14: s = "MQXR_XMIT"; break;
        default: s = "" + channelExitParms.exitReason; break;
        }
        return s;
        }
}
