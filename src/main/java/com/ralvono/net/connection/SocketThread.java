/*
 * Runs one TCP or TLS connection on its own thread. The constructor makes an unconnected plain or
 * SSL socket. run connects with a timeout and calls handler.onConnected, then reads bytes into a
 * buffer that the handler's parseStream turns into packets. On end of stream or any error it
 * closes everything and calls handler.onDisconnected. Other threads write framed packets through
 * sendPacket. The SSL socket factory and hostname verifier are static, so every secure instance
 * shares what the first one set up.
 */
package com.ralvono.net.connection;

import com.ralvono.net.packet.Packet;
import com.ralvono.net.hostname.CertHostnameVerifier;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class SocketThread extends Thread {
	private int connectTimeout = 10000;
	private InputStream input;
	private OutputStream output;
	protected int connectionType;

	public PacketHandlerBase handler;

	private SocketAddress address;
	/**
	 * Holds up to 1 MiB of received but unparsed bytes; it is left in write mode between reads.
	 */
	private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(1048576);


	public Socket socket;
	private boolean secure;
	private String hostname;
	private static SSLSocketFactory socketFactory = null;
	private static HostnameVerifier hostnameVerifier;
	public static boolean useDefaultVerifier = true;

	/**
	 * Updated by ClientHandler each time a packet arrives.
	 */
	long lastPacketTime = System.currentTimeMillis();

    public static boolean trustAllCertificates = false;
    
    
    public SocketThread(PacketHandlerBase packetHandlerBase,String host, int port, boolean secure, String hostname) {
        this(packetHandlerBase,new InetSocketAddress(host, port), secure, hostname);
    }
    
	public SocketThread(PacketHandlerBase packetHandlerBase,InetSocketAddress address, boolean secure, String hostname) {
		super("io-thread");
	    this.address = address;
        this.handler = packetHandlerBase;
            
        this.secure = secure;
        this.hostname = hostname;
        if(secure) {
        	// The factory and verifier are chosen once, on the first secure construction; later
        	// changes to useDefaultVerifier or trustAllCertificates don't affect them.
        	if (socketFactory == null) {
		        socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	            
	            if (useDefaultVerifier || trustAllCertificates) {
	                // The standard Java hostname verifier.
	                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	            } else {
	                // Custom hostname verifier.
	                hostnameVerifier = new CertHostnameVerifier(trustAllCertificates);
	            }
       	}
           
       	 try {
            this.socket = socketFactory.createSocket();
       	 } catch (Exception ex) {
               Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
        }
       	 
        } else {
        	this.socket = new Socket();
        }
	}

	/**
	 * Returns false on any failure. run uses the result to decide whether to call onConnected.
	 */
	private boolean connectWithTimeout(int timeout) {
		boolean connected = true;
		
		// run passes the connectTimeout field itself, so the effective timeout is 10000 ms unless
		// a caller supplies another value.
		this.connectTimeout = timeout;
		try {
			System.out.println("+++++++Connecting SDK Server...");
			this.socket.connect(this.address, connectTimeout);
			
			if (this.secure) {
	            SSLSocket sslSocket = (SSLSocket)this.socket;            
	            // start handshake
	            sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
	                public void handshakeCompleted(HandshakeCompletedEvent event) {
	                    System.out.println("++++++++++++++++handshakeCompleted");
	                }
	            });
	            // The handshake is started explicitly so the session exists for the hostname check
	            // before any data is exchanged.
	            sslSocket.startHandshake();
	            System.out.println("PeerPrincipal"+sslSocket.getSession().getPeerPrincipal());
	            // check hostname
	            if(!SocketThread.hostnameVerifier.verify(this.hostname, sslSocket.getSession())) {
	                // A failed hostname check closes the socket and throws, which the outer catch
	                // turns into a false result.
	                if (socket.isConnected() && !socket.isClosed()) {
	                    try {
	                        socket.close();
	                    } catch (Exception ex) {
	                        Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, ex);
	                    }
	                }
	                throw new Exception("SSL/TLS - Hostname not valid: " +
	                    this.hostname +
	                    "; PeerPrincipal: " +
	                    sslSocket.getSession().getPeerPrincipal());
	            }            
	        }
			
			// The streams are assigned only after a successful connect and check, so closeAll
			// finds them null after a failure.
			input = this.socket.getInputStream();
			output = this.socket.getOutputStream();
		} catch (Exception e) {
			System.out.println("+++++++Error 1: "+ e.getMessage());
			connected = false;
		} 
		return connected;
	}
	
	@Override
	public void run() {
		// A socket that is already connected skips the connect step.
		boolean connected = socket.isConnected();
		if (!connected) {
			connected = connectWithTimeout(connectTimeout);
		}

		if (connected) {
			handler.onConnected();
			
			// isConnected stays true after close, so the loop ends only through the breaks on end
			// of stream or an exception, and a read of 0 just loops. After each read, flip exposes
			// all buffered bytes to parseStream, which leaves an incomplete packet unread. compact
			// then moves that remainder to the front. More than 1 MiB of pending data makes put
			// throw, ending the loop as an error.
			while (socket.isConnected()) {
				try {
					// Allocate a buffer for reading into
					byte[] readArray = new byte[4096];
					
					// Read raw bytes
					int read = input.read(readArray);

					// If there was something to read,
					// deal with it
					if (read > 0) {
						// Keep track of what was read
						readBuffer.put(readArray, 0, read);
						
						// So we can process all of it
						((Buffer) readBuffer).flip();
						
						// Use the packet handler to parse it
						handler.parseStream(this, readBuffer);
						
						// Keep any leftover data ready for more
						readBuffer.compact();
					} else if (read < 0) {
						// End of stream
						break;
					}
				} catch (Exception e) {
					// Shut down on all errors so the client can reconnect
					break;
				}
			}
		}
		
		closeAll();
		
		// onDisconnected runs even when the connect failed; this call drives the handlers' retry
		// and reconnect logic.
		handler.onDisconnected();
	}

	public final void closeAll() {
		// Closes the socket only if it connected and is not yet closed.
		if (!(!socket.isConnected() || socket.isClosed())) {
			try {
				this.socket.close();
			} catch (Exception e) {
				Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, e);
			}
		}
	
		if (input != null) {
			try {
				input.close();
			} catch (Exception e2) {
				Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, e2);
			}
		}
	
		if (output != null) {
			try {
				output.close();
			} catch (Exception e3) {
				Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, e3);
			}
		}
	}
	

	private boolean writeBytes(byte[] array, int length) {
		boolean ret = false;
		// Returns false without writing when the socket never connected.
		if (socket.isConnected()) {
			try {
				output.write(array, 0, length);
				ret = true;
			} catch (Exception e) {

				Logger.getLogger(SocketThread.class.getName()).log(Level.SEVERE, null, e);
				ret = false;
			}
		}

		return ret;
	}
	
    public final boolean sendPacket(Packet packet) {
       // A packet built from JSON with no payload yet gets its JSON text, as UTF-8 bytes, as
       // payload.
       if(packet.json != null && packet.length == 0) {
    	   JSONObject data  = packet.json;
    	   try{
		packet.setData(data.toString().getBytes("UTF-8"));
    	   }catch(UnsupportedEncodingException e) { return false;}
       }
       // The frame is 6 header bytes plus payload, matching what parseStream reads: two marker
       // bytes, a short length and a short type. For example, a 10-byte payload makes a 16-byte
       // frame.
       ByteBuffer bf = ByteBuffer.allocate(6+packet.length);
       bf.put(Packet.HEADER);
       bf.putShort(packet.length);
       bf.putShort(packet.type);
       bf.put(packet.data);
       ((Buffer) bf).flip();
       // allocate gives a heap buffer, so array() holds the frame, and after flip remaining equals
       // the frame size.
       return writeBytes(bf.array(), bf.remaining());
    }

	public final void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}
	




}
