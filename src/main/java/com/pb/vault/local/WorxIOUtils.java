package com.pb.vault.local;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * IO Utilities for WorxVault
 * 
 */
public class WorxIOUtils {
	
	public static final int MAX_LINE_LENGTH = 512;
	
	
	/**
	 * Default buffer size
	 */
	public final static int BUFFER_SIZE = 1024 * 1024;

	/**
	 * saves the received file on the disk.
	 * @param din
	 * @param vaultLocation
	 * @param fos
	 * @param getTimestamp
	 * @throws Exception
	 */
	public static boolean saveFile(DataInputStream din,String vaultLocation,FileOutputStream fos, boolean getTimestamp) throws Exception {
		
		try {
			long timestamp = 0L; 
			long fileLength = din.readLong();
			
			if(getTimestamp)
				timestamp = din.readLong();
			
			if(fileLength == -1) {
				throw new Exception("File does not exist: "+vaultLocation);
			}else if(fileLength == 0) {
				throw new Exception("Zero file size: "+vaultLocation);
			}else if(fileLength < 0) {
				throw new Exception("Invalid file size: "+vaultLocation);
			}
			
			int bufferSize = BUFFER_SIZE;
			if(fileLength < BUFFER_SIZE) {
				bufferSize = (int)fileLength;
			}
			
			byte buffer[] = new byte[bufferSize];
			
			int num = din.read(buffer);
			
			while(num != -1){
				fos.write(buffer,0,num);
				
				fileLength -= num;
				
				if(fileLength >= bufferSize) {
					num = din.read(buffer);
				}else if(fileLength <= 0) {
					break;
				}else {
					buffer = new byte[(int)fileLength];
					num = din.read(buffer);
				}
			}
			
			
			close(fos);
			if(fileLength > 0) {
				throw new Exception("Incomplete file: "+vaultLocation);
			}
			
			
			if(timestamp != 0 && vaultLocation != null) {
				new File(vaultLocation).setLastModified(timestamp);
			}
			return true;
			
		}catch(IOException e) {
			throw new Exception(e.getMessage());
			
		}
		
	}
	
	
	/**
	 * closes the Inputstream <code>is</code>.
	 * @param is	InputStream to be closed.
	 */
	public static void close(InputStream is) {
		if(is != null) {
			try {
				is.close();
				is = null;
			} catch (IOException e) {
			}
		}
	}
	/**
	 * closes the Outputstream <code>os</code>.
	 * @param os	OutputStream to be closed.
	 */
	public static void close(OutputStream os) {
		if(os != null) {
			try {
				os.close();
				os = null;
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * closes the Socket <code>socket</code>.
	 * @param socket	Socket to be closed.
	 */
	public static void close(Socket socket) {
		if(socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
			}
		}
	}


}
