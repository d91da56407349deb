/*
 * Checked exception type with a no-argument and a message constructor.
 */
package com.obnomex.p4pnext.paylib.google.billing;

public class BillingException extends Exception{
	
	public BillingException(){
		
	}
	
	public BillingException(String message){
		super(message);
		
	}

}
