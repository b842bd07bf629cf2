package com.pb.vault.local;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * 
 * The vault: stores the files sent by {@link WorxVault#upload} and sends them back to {@link WorxVault#download}
 * 
 */
public class WorxVaultServer extends Thread {
	
	private final ServerSocket serverSocket;
	
	/**
	 * Opens the vault on <code>port</code>; {@link #start()} serves it.
	 * @param port	port number
	 * @throws IOException
	 */
	public WorxVaultServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}
	
	/**
	 * Serves each connection on its own thread.
	 */
	@Override
	public void run() {
		try {
			while(true) {
				Socket client = serverSocket.accept();
				new Thread(() -> serve(client)).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Answers one request. */
	private static void serve(Socket client) {
		DataInputStream din = null;
		DataOutputStream dout = null;
		
		try {
			din = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			dout = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
			try {
				String requestType = readLine(din);
				File file = new File(readLine(din));
				
				if("download".equals(requestType)) {
					if(!file.isFile()) {
						dout.writeLong(-1);
					}else {
						dout.writeLong(file.length());
						Files.copy(file.toPath(), dout);
						dout.writeInt(WorxVault.OK);
					}
				}else if("upload".equals(requestType)) {
					din.readInt(); // fixed protocol value
					file.getAbsoluteFile().getParentFile().mkdirs();
					WorxIOUtils.saveFile(din, file.getPath(), new FileOutputStream(file), true);
					dout.writeInt(WorxVault.OK);
				}else {
					dout.writeInt(WorxVault.FAIL);
				}
			}catch (Exception e) {
				byte[] message = String.valueOf(e.getMessage()).getBytes();
				dout.writeInt(WorxVault.EXCEPTION);
				dout.writeInt(message.length);
				dout.write(message);
			}
			dout.flush();
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			WorxIOUtils.close(din);
			WorxIOUtils.close(dout);
			WorxIOUtils.close(client);
		}
	}
	
	/** Reads a line of the request head, of at most {@link WorxIOUtils#MAX_LINE_LENGTH} bytes. */
	private static String readLine(DataInputStream din) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for(int b = din.read(); b != '\n'; b = din.read()) {
			if(b == -1 || line.size() == WorxIOUtils.MAX_LINE_LENGTH) {
				throw new IOException("Invalid request head");
			}
			line.write(b);
		}
		return line.toString();
	}

}
