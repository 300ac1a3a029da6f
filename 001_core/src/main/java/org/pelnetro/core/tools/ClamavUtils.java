package org.pelnetro.core.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Implemente l'acces au scan antivirus Clamav
 *
 */
public final class ClamavUtils {
	private static final long serialVersionUID = -721510070948622509L;
	private static final String LOGGER_ROOTNAME = ClamavUtils.class.getName();
	/**
	 * Le port du serveur ClamAV a contacter pour la demande de scan
	 */
	private int port = 0;
	/**
	 * l'adresse IP du serveur ClamAV a contacter pour la demande de scan
	 */
	private String server = null;
	
	/**
	 * Holds the socket of the command in progress. Every sendCommand opens a new one in connect
	 * and closes it in disconnect, so no connection outlives a single command.
	 */
	private Socket skt = null;
	
	//Les commandes acceptees par ClamAV.
	/**
	 * Scanning a file or a directory (full path required), 
	 * this command supports "*", "?", "[..]" and "(a|b)" 
	 * wildcards and can be safely used with paths with spaces in them
	 */
	public static final String COMMANDE_SCAN = "SCAN";
	/**
	 * Get program name and version
	 */
	public static final String COMMANDE_VERSION = "VERSION";
	/**
	 * PING the server
	 */
	public static final String COMMANDE_PING = "PING";
	/**
	 * Stopping the server
	 */
	public static final String COMMANDE_SHUTDOWN = "SHUTDOWN";
	/**
	 * Reloading the database
	 */
	public static final String COMMANDE_RELOAD = "RELOAD";
	
	
	/**
	 * Result codes of scanFile. 2 means nothing was sent; 3 covers both a failed exchange and an
	 * unrecognised reply.
	 */
	public static final byte CODE_RETOUR_FICHIER_SAIN = 0;
	public static final byte CODE_RETOUR_FICHIER_VEROLE = 1;
	public static final byte CODE_RETOUR_FICHIER_NON_TRAITE = 2;
	public static final byte CODE_RETOUR_ERREUR_SCAN = 3;
	
	private static final String CLAMAV_REPONSE_OK 		= "OK";
	private static final String CLAMAV_REPONSE_FOUND 	= "FOUND";
	private static final String REPONSE_PING = "PONG";
	
	/**
	 * Constructeur.
	 * @param pServeur
	 * @param pPort
	 */
	public ClamavUtils(String pServeur, int pPort) {
		this.server = pServeur;
		this.port = pPort;
	}
	
	/**
	 * indique si le service ClamAV est disponible ou non.
	 * @return true si la connexion est ok, false sinon
	 */
	private Boolean connect(){
		Logger logger = Logger.getLogger(LOGGER_ROOTNAME + "#connect");
		if(logger.isDebugEnabled())
			logger.debug("Connecting to ClamAV server " + this.server + ":"+this.port);
		Boolean retour = Boolean.FALSE;
		try{
			// The constructor only returns once connected, so isConnected is true here. Failures
			// land in the catch blocks and leave the result FALSE.
			this.skt = new Socket(this.server, this.port);
			retour = this.isConnected();
			if(logger.isDebugEnabled())
				if(retour)
					logger.debug("connexion to ClamAV is [OK]");
				else
					logger.debug("connexion to ClamAV is [KO]");
		}catch(UnknownHostException uhe){
			logger.error("Bad IP address : " + uhe.getMessage());
		}catch(IOException ioe){
			logger.error("input/output error : " + ioe.getMessage());
		}
		return retour;
	}
	
	private void disconnect(){
		Logger logger = Logger.getLogger(LOGGER_ROOTNAME + "#disconnect");
		if(logger.isDebugEnabled())
			logger.debug("tentative de deconnexion du serveur [" + this.server + "] sur le port [" + this.port  + "]");
		try{
			// Socket.isConnected stays true after close, so this only skips a socket that never
			// connected.
			if(isConnected()){
				this.skt.close();
				if( this.skt.isClosed() )
					logger.debug("deconnexion du serveur [OK]");
				else
					logger.debug("deconnexion du serveur [KO]");	
			}
				
		} catch(IOException ioe){
			logger.error("erreur d'entree/sortie a la fermeture du socket [" + ioe.getMessage() + "]");
		}
	}
	
	/**
	 * Verifie si la connexion au serveur distant est etablie 
	 * @return true si connecte false sinon
	 */
	private Boolean isConnected(){
		return new Boolean( this.skt.isConnected() );
	}
	
	/**
	 * Envoie la commande passee en parametre au serveur.
	 * voir la liste des commandes publiques.
	 * @param pCommande
	 * @return la premiere ligne de la reponse, ou null en cas d'erreur
	 */
	public String sendCommand(String pCommande){
		Logger logger = Logger.getLogger(LOGGER_ROOTNAME + "#sendCommand");
		String retour = null;
		if( !isEmptyString(pCommande) ){
			if(logger.isDebugEnabled())
				logger.debug("envoi de la commande [" + pCommande + "]");
			if(this.connect()){
				PrintWriter out = null;
				BufferedReader in = null;
				try{
					// Auto-flush makes println send the command at once. Without it the command
					// would sit in the buffer while readLine waits for a reply.
					out= new PrintWriter( new BufferedWriter( new OutputStreamWriter(skt.getOutputStream()) ),
					Boolean.TRUE.booleanValue());
					out.println(pCommande);
					
					//Le serveur repond toujours sur la meme connexion.
					in = new BufferedReader( new InputStreamReader(this.skt.getInputStream()) );
					// Only the first line of the reply is read. It is null if the server closes
					// the connection without sending one.
					retour = in.readLine();
					if(logger.isDebugEnabled())
						logger.debug("reponse de la commande ["+retour+"]");
				}catch(IOException ioe){
					logger.error("IOException sur l'envoi de la commande ou la reception du resultat [" + ioe.getMessage() + "]");
				}finally{
					try{
						in.close();
						logger.debug("fermeture des ressources du flux d'entree [OK]");
					}catch(IOException ioe){
						logger.error("IOException a la fermeture du flux d'entree [" + ioe.getMessage() + "]");
					}
					out.close();
					logger.debug("fermeture des ressources du flux de sortie [OK]");
					// Runs after success and after IOException alike, so each command leaves its
					// socket closed.
					disconnect();
				}
			}else{
				logger.debug("pas de connexion");
			}
		}else{
			logger.debug("la commande est vide");
		}
		return retour;
	}
	
	/**
	 * indique si la chaine de caractere est vide ou null
	 * @param str
	 * @return true si la chaine est vide ou null
	 */
	private boolean isEmptyString(String str){
		if(str == null)
			return true;
		if(str.equals(""))
			return true;
		return false;
	}
	
	/**
	 * Scanning a file or a directory (full path required), this
	 * command supports "*", "?", "[..]" and "(a|b)" wildcards and can be
	 * safely used with paths with spaces in them
	 * 
	 * les valeurs retournees sont les suivantes
	 * 1 : verole FOUND
	 * 0 : fichier sain OK
	 * 2 : fichier non teste 
	 * 3 : erreur de scan (il y a eu une exception)
	 * @param pFile le nom du fichier utilise pour le scan antivirus
	 */
 	public byte scanFile(String pFile){
		Logger logger = Logger.getLogger(LOGGER_ROOTNAME + "#scanFile");
		// The -1 start value is never returned; every branch below assigns one of the four codes.
		byte retour = -1;
		if( !isEmptyString(pFile)){
			String command = COMMANDE_SCAN + " " + pFile;
			String result = sendCommand(command);
			if(result != null){
				// The reply has the form "path: verdict". For "/tmp/a.txt: OK" the last colon is
				// at index 10, so pos is 12 and the verdict is "OK". Using the last colon keeps
				// paths that contain colons working.
				int pos = result.lastIndexOf(":")+2;
				result = result.substring(pos);
				if(result.equals(ClamavUtils.CLAMAV_REPONSE_OK))
					retour = ClamavUtils.CODE_RETOUR_FICHIER_SAIN;
				else if( result.contains(ClamavUtils.CLAMAV_REPONSE_FOUND) )
					retour = ClamavUtils.CODE_RETOUR_FICHIER_VEROLE;
				else
					retour = ClamavUtils.CODE_RETOUR_ERREUR_SCAN;
			}else
				retour = ClamavUtils.CODE_RETOUR_ERREUR_SCAN;
		}else{
			retour = ClamavUtils.CODE_RETOUR_FICHIER_NON_TRAITE;
			logger.error("aucun fichier a verifier");
		}
		if(logger.isDebugEnabled())
			logger.debug("code de retour ["+retour+"]");
		return retour;
	}
	
	/**
	 * indique si le serveur est actif ou non.
	 * @return true si la connexion est ok, false sinon et
	 * null s'il s'est produit une erreur de ping.
	 */
	public Boolean ping(){
		Logger logger = Logger.getLogger(LOGGER_ROOTNAME + "#ping");
		// Stays null when the exchange fails, so callers can tell an unreachable server from an
		// unexpected reply.
		Boolean retour = null;
		String command = ClamavUtils.COMMANDE_PING;
		String result = sendCommand(command);
		if(result != null){
			retour = new Boolean( result.equals(ClamavUtils.REPONSE_PING) );
			if(logger.isDebugEnabled())
				logger.debug("ping ["+retour+"]");
		}else{
			if(logger.isDebugEnabled())
				logger.debug("ping [error]");
		}
		return retour;
	}
	
	/**
	 * Recuperation de la version du programme ClamAV.
	 * @return la version du service ClamAV
	 */
	public String getVersion() {
		Logger logger = Logger.getLogger(LOGGER_ROOTNAME + "#getVersion");
		String retour = null;
		String command = ClamavUtils.COMMANDE_VERSION;
		retour = sendCommand(command);
		if(retour != null){
			if(logger.isDebugEnabled())
				logger.debug("version de ClamAV ["+retour+"]");
		}else{
			if(logger.isDebugEnabled())
				logger.debug("version de ClamAV [error]");
		}
		return retour;
	}

}
