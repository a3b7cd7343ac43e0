/*
 * Posts 100 numbered copies of one message to a single queue through a QMSClient aimed at a fixed
 * HTTP access point, one per second, printing progress.
 */
package test;

import java.net.URL;

import qms.client.QMSClient;

public class Test {
	public static void main(String args[]){		
		try{
			String queueName="aaa";
			URL sap =new URL("http://localhost/node1/UserInterface");
			String msg="ciao a tutti!";
			
			System.out.println("Service Access Point " +sap);
			System.out.println("Queue:"+queueName);
			QMSClient qmsc=new QMSClient();
			qmsc.setAccessPoint(sap);
					
			System.out.println("Posting a message");
			System.out.println("Body:" + msg);
			for(int i=0;i<100;i++){
				// Suffixing the counter gives each body its own text, e.g. "ciao a tutti! 7".
				qmsc.postMessage("testuser", queueName, msg+" "+i);	
				System.out.println("Sent "+i);
				Thread.sleep(1000);
			}
		}	
		catch(Throwable t){
			// Any failure ends the remaining posts.
			t.printStackTrace();
		}		
	}

}
