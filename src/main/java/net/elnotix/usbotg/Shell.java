package net.elnotix.usbotg;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs commands through su or sh and keeps the result in one reused ShellReturn, so each call
 * overwrites what an earlier call left there.
 */
public class Shell {
	Process p;
	int i;
	char[] buffer = new char[4096];
	String wantSu;
	BufferedReader reader;
	StringBuffer output;
	int read;
	DataOutputStream os;
	String busyBox="";
	boolean iMountedRW=false;
	boolean suOK;
	ShellReturn ret =new ShellReturn();
	
    public Shell() {
    	suOK = checkSu();
	}
    
    class ShellReturn{
    	int exitValue=0; 
        String retStr="";
    }

	/**
	 * Root is assumed when any PATH entry holds a file named su; whether su actually grants root
	 * is not tested here.
	 */
	private boolean checkSu(){
		boolean hasSu=false;
		String paths[] = System.getenv("PATH").split(":");
		for(String ipath:paths) {
			ipath =ipath.replaceAll("\\n","");
			File suFile = new File(ipath+"/su");
			 if (suFile.exists()) {
				 hasSu=true;
				 break;
			 }
		}
		return hasSu;
	}

	ShellReturn suCmd(String cmd, boolean shouldSu) {
		if (shouldSu && !suOK) {
			// Returned without starting any process when root is asked for but no su was found.
			ret.exitValue = 118;
			ret.retStr="No root access!";
			return ret;
		}
		wantSu = (shouldSu) ? "su":"sh";
		try {
			p = Runtime.getRuntime().exec(wantSu);
			os = new DataOutputStream(p.getOutputStream());
			reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
			// The trailing exit makes the shell end, so the read loop below reaches end of stream
			// instead of waiting for more input.
			os.writeBytes(cmd + "\nexit\n");
			try {
				os.flush();
			} catch (Exception e) {
				
			}
			output = new StringBuffer();
			// Only standard output is collected.
			while ((read=reader.read(buffer)) > 0) {
				output.append(buffer, 0, read);
			}
			reader.close();
			try {
				p.waitFor();
				os.close();
			} catch (InterruptedException e) {
			}

		} catch (IOException e) {
			if (p != null)
				p.destroy();
			ret.exitValue=119;
			ret.retStr="Null";
			return ret;
		}
		if (ret == null){
			ret = new ShellReturn();
		}
		try 
		{
		// exitValue throws while the process is still running, so the fallbacks wait and retry,
		// storing 119 if that also fails, as when the process can't be started or read.
		ret.exitValue=p.exitValue();
		} 
		catch (Exception e) {
		try {
			ret.exitValue=p.waitFor();
		} catch (InterruptedException e2) {
		try {
			ret.exitValue=p.exitValue();
		} catch (Exception e3) {
			ret.exitValue=119;	
		}
		}
		}
		ret.retStr=(output != null ? output.toString() : "Null");
		p.destroy();
		
		return ret;
	}

	
	ShellReturn busyBoxCmd(String cmd1) {
		
		  try {
				 p=Runtime.getRuntime().exec(
							busyBox+" "+cmd1+"\n");
				reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
				output=new StringBuffer();
				while((read=reader.read(buffer))>0){
					output.append(buffer, 0, read);
				}
				reader.close();
				try {
					p.waitFor();
				} catch (InterruptedException e) {
				}
				
			} catch (IOException e) {
				if (p != null)
					p.destroy();
				ret.exitValue=119;
				ret.retStr="Null";
				return ret;
			}
			ret.exitValue= p.exitValue();
			ret.retStr= (output.toString());
			p.destroy();
		return ret;
	}
	
	boolean mountRW(){
		 // A count above 0 means a /system line shows "ro,", so it is remounted read-write
		 // and iMountedRW records that this object must undo it. No count means the check failed.
		 suCmd("mount | grep \"/system\" | grep -c \"ro,\"",true);
	        if (!ret.retStr.trim().matches("\\d+"))
	        	return false;
	        if (Integer.parseInt(ret.retStr.trim()) > 0){
	            suCmd("busybox mount -o remount,rw /system",true);
	            if (ret.exitValue==0){
	            	iMountedRW=true;
	            	return true;
	            }
	            else 
	            	return false;
	        }
		return true;
	}
	
	boolean mountRO(){
		// Only a remount done by this object is reverted; with none, there is nothing to undo.
		if (!iMountedRW)
				return true;
		suCmd("busybox mount -o remount,ro /system",true);
	        if (ret.exitValue==0){
	        	iMountedRW=false;
	        	return true;
	        }
        	else 
        		return false;
		
	}

}
