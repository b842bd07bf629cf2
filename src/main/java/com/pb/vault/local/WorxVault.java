package com.pb.vault.local;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 
 * Utility methods for downloading/uploading a file from WorxVault
 * 
 */
public class WorxVault {
	
	public static final int OK		=  0;
	public static final int FAIL	=  1;
	public static final int EXCEPTION = -1;
	
	

	/**
	 * Generates request header for WorxVault
	 * @param vaultLocation
	 * @param requestType
	 * @return
	 */
	private static byte[] getRequestHead(String vaultLocation, String requestType) {
		return (requestType +"\n"+ vaultLocation +"\n").getBytes();
	}
	
	/**
	 * Reads the result code sent by the vault; throws the remote exception if one was reported.
	 * @param din
	 * @return
	 */
	private static boolean getReturnResult(DataInputStream din)  throws Exception {
		try {
			int ret = din.readInt();
			if(ret == OK) {
				return true;
			}else if(ret == EXCEPTION) {
				throw readExceptionObject(din);
			}else {
				return false;
			}
		} catch (IOException e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Reads a length-prefixed exception message from the vault.
	 * @param din
	 * @return
	 */
	private static Exception readExceptionObject(DataInputStream din) {
		try {
			int messageLength = din.readInt();
			if(messageLength < 0) {
				throw new IOException("Invalid message length: " + messageLength);
			}
			ByteArrayOutputStream msg = new ByteArrayOutputStream();
			byte[] chunk = new byte[Math.min(messageLength, WorxIOUtils.BUFFER_SIZE)];
			int remaining = messageLength;
			while(remaining > 0) {
				int num = din.read(chunk, 0, Math.min(chunk.length, remaining));
				if(num == -1) {
					break;
				}
				msg.write(chunk, 0, num);
				remaining -= num;
			}
			return new Exception(new String(msg.toByteArray()));
		}catch (IOException e) {
			e.printStackTrace();
			return new Exception(e.getMessage());
		}
	}
	
	/**
	 * downloads a <code>vaultLocation</code> from <code>host</code> and <code>port</code> to a local <code>file</code>.
	 * @param host	host IP address
	 * @param port	port number
	 * @param vaultLocation	vaultLocation to be downloaded
	 * @param file 	file where the <code>vaultLocation</code> will be downloaded
	 * @return	true if the download is successfull, false other wise.
	 * @throws Exception
	 * 
	 */
	public static boolean download(String host, int port, String vaultLocation, File file) throws Exception {
		
		Socket server = null;
		FileOutputStream fos = null;
		DataInputStream din = null;
		DataOutputStream dout = null;
		
		try {
			server = new Socket(InetAddress.getByName(host), port);
			
			dout = new DataOutputStream(new BufferedOutputStream(server.getOutputStream()));
			dout.write(getRequestHead(vaultLocation, "download"));
			dout.flush();
			
			din = new DataInputStream(new BufferedInputStream(server.getInputStream()));
			fos = new FileOutputStream(file,false);
			
			WorxIOUtils.saveFile(din, vaultLocation, fos,false);
			
			return getReturnResult(din);
		}catch (Exception e) {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			throw new Exception(e.getMessage());
		}finally {
			
			WorxIOUtils.close(din);
			WorxIOUtils.close(dout);
			WorxIOUtils.close(server);
		}
		
	}
	
	/**
	 * uploads a local <code>file</code> to <code>host</code> and <code>port</code> as <code>vaultLocation</code>
	 * @param host
	 * @param port
	 * @param vaultLocation
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static boolean upload(String host, int port, String vaultLocation, File file) throws Exception {
		
		Socket server = null;
		FileInputStream fis = null;
		DataOutputStream dout = null;
		DataInputStream din = null;
		
		try{
			server = new Socket(InetAddress.getByName(host), port);
			dout = new DataOutputStream(new BufferedOutputStream(server.getOutputStream()));
			fis =  new FileInputStream(file);
			
			long fileLength = file.length();
			
			if(fileLength == 0) {
				throw new Exception("Zero file size");
			}
			
			dout.write(getRequestHead(vaultLocation, "upload"));
			
			dout.writeInt(123); // fixed protocol value
			dout.writeLong(fileLength); // total number of bytes.
			dout.writeLong(file.lastModified()); // timestamp
			dout.flush();
			
			byte buffer[] = null;
			
			if(fileLength < WorxIOUtils.BUFFER_SIZE) {
				buffer = new byte[(int)fileLength];
			}else {
				buffer = new byte[WorxIOUtils.BUFFER_SIZE];
			}
			
			int num = fis.read(buffer);
			
			while(num != -1) {
				dout.write(buffer,0,num);
				dout.flush();
				
				num = fis.read(buffer);
				
			}
			
			din = new DataInputStream(new BufferedInputStream(server.getInputStream()));
			return getReturnResult(din);
			
		}catch(IOException e) {
			throw new Exception(e.getMessage());
		}catch(IllegalStateException e) {
			throw new Exception(e.getMessage());
		}finally {
			WorxIOUtils.close(din);
			WorxIOUtils.close(dout);
			WorxIOUtils.close(server);
			WorxIOUtils.close(fis);
		}
	}

}
