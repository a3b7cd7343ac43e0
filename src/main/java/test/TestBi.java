/*
 * Command-line driver that configures two QMSClient instances, each with its own access point URL
 * and queue name, then posts 100 numbered messages alternating between them; any failure is caught
 * and printed.
 */
package test;

import java.net.URL;

import qms.client.QMSClient;

public class TestBi {
	public static void main(String args[]){		
		try{
			String queueName="coda5";
			URL sap =new URL("http://localhost/node1/UserInterface");
			String msg="ciao a tutti!";
			
			System.out.println("Service Access Point " +sap);
			System.out.println("Queue:"+queueName);
			QMSClient qmsc=new QMSClient();
			qmsc.setAccessPoint(sap);
			
			String queueName2="coda6";
			URL sap2 =new URL("http://localhost/node2/UserInterface");
			String msg2="ciao a tutti!";
			
			System.out.println("Service Access Point " +sap2);
			System.out.println("Queue:"+queueName2);
			QMSClient qmsc2=new QMSClient();
			qmsc2.setAccessPoint(sap2);
		
					
			System.out.println("Posting messages");			
			// Even values of i go to the first client and queue, odd values to the second, so each
			// receives 50 messages (for example, 0 goes to coda5, 1 to coda6).
			for(int i=0;i<100;i++){
				if(i%2==0){
					qmsc.postMessage("testuser", queueName, msg+" "+i);	
					System.out.println("Sent "+i);
				}
				else{
					qmsc2.postMessage("testuser", queueName2, msg2+" "+i);
					System.out.println("Sent "+i);
				}
			}
		}	
		catch(Throwable t){
			t.printStackTrace();
		}		
	}

}
