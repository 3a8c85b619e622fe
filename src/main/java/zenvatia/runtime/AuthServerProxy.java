package zenvatia.runtime;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zenvatia.connect.ConnectionDescriptor;
import zenvatia.util.net.SocketFactory;

/**
 * Holds the descriptor, socket factory and options of one auth server
 * and creates connections to it.
 */


class AuthServerProxy
{
  AuthServerProxy(Map options, ConnectionDescriptor descriptor) {
    connDescriptor = descriptor;
    mySocketFactory = SocketFactory.createFromDescriptor(descriptor);
    setDefaultOptions(options);
  }
  
  AuthServerConnection connect() throws IOException {
    myLastConnection = new AuthServerConnection(this, connDescriptor.getTimeout(), 
		myOptions, connDescriptor.getTimeout());
    return myLastConnection;	  
  }
  
  String getHost() {
    return connDescriptor.getHost();
  }

  int getPort() {
    return connDescriptor.getPort();
  }
  
  public String toString() {
    return "AuthServer@" + this.getDescriptor();
  }
  
  SocketFactory getSocketFactory() {
    return mySocketFactory;
  }
  
  ConnectionDescriptor getDescriptor() {
    return connDescriptor;
  }
  
  AuthServerConnection getConnection() {
    return myLastConnection;
  }

  void connectionClosed(AuthServerConnection connection) {
    if (connection == myLastConnection) {
      myLastConnection = null;
    }
  }


  private static final String[] passThruOpts = {"TCP_DELAY", "_proto"};

  private final ConnectionDescriptor connDescriptor;
  private final SocketFactory mySocketFactory;
  private final int mySocketCreateTimeout = 10 * 1000;            
  private final Map                   myOptions = new HashMap();
  private AuthServerConnection        myLastConnection;
  /*
   * Defaults the options sent with the Authenticate call and
   * applies the ones given by the caller.
   */
  private void setDefaultOptions(Map options){
  	
      myOptions.put("tokens", "false");
  	  myOptions.put("props", "false");
  	  myOptions.put("groups", "false");
  	
  	/*
  	 * Propagate the options that control token, properties and groups to 
  	 * server
  	 */
  	if(options != null){
  		// Pre-frontrunner options
  		setPreFrontrunnerOptions(options);
  		
  		//Frontrunner options
  		setFrontrunnerOptions(options);
  		
  		//Pass through options
  		for (int i=0; i < passThruOpts.length; i++) {
    	  Object value = options.get(passThruOpts[i]);
    	  if (value != null) {
    		  myOptions.put(passThruOpts[i], value);
    	  }
    	}//for length
  	}// end if options 	
  } // end setDefaultOptions
  
  /**
   * Applies the "true"/"false" style options.
   * @param options map of the caller's options
   */
  private void setPreFrontrunnerOptions(Map options){
	  Object tokenOption = options.get("SC_TOKENS_ENABLED");
	  if(tokenOption != null && tokenOption instanceof String){
		  if( ((String)tokenOption).equalsIgnoreCase("true") ){
		  	myOptions.put("tokens", "true");
		  }
		  else if(((String)tokenOption).equalsIgnoreCase("false")){
		  	myOptions.put("tokens", "false");
		  }
	  }
	  
	  Object userPropsOption = options.get("SC_USER_PROPERTIES_ENABLED");
      if( userPropsOption != null && userPropsOption instanceof String){
      	
      	if( ((String)userPropsOption).equalsIgnoreCase("true") ){
    	 myOptions.put("props", "true");
      	}
      	else if( ((String)userPropsOption).equalsIgnoreCase("false")){
      	  myOptions.put("props", "false");
      	}      	      	
      }//if props is not null
      
      Object userGroupsOption = options.get("CT_USER_GROUPS_ENABLED");
      if( userGroupsOption != null && userGroupsOption instanceof String){
    	if( ((String)userGroupsOption).equalsIgnoreCase("true") )
    		myOptions.put("groups", "true");
    	else if( ((String)userGroupsOption).equalsIgnoreCase("false"))
    	  myOptions.put("groups", "false");
      }//if groups is not null
  } // end setPreFrontrunnerOptions
  
/**
 * Applies the "ON"/"OFF" style options.
 * @param options map of the caller's options
 */
  private void setFrontrunnerOptions(Map options){
  	Object tokenOption = options.get("TOKENS_OPTION");
  	if(tokenOption != null){
  	  if( tokenOption.equals("ON") ){
  	  	myOptions.put("tokens", "true");
  	  }
  	  else if(tokenOption.equals("OFF")){
  	  	myOptions.put("tokens", "false");
  	  }  	     
  	}
  	
  	/*
  	 * "ON", "OFF" or "APPLICATION_PROPERTIES_ONLY" are mapped to
  	 * "true", "false" or "app_props".
  	 */
  	Object userPropsOption = options.get("PROPERTIES_OPTION");
  	if(userPropsOption != null){
  	  if(userPropsOption.equals("ON")){
  	    myOptions.put("props", "true");
  	  }
  	  else if(userPropsOption.equals("OFF")){
  	  	myOptions.put("props", "false");
  	  }
  	  else if(userPropsOption.equals("APPLICATION_PROPERTIES_ONLY")){
  	    myOptions.put("props", "app_props");
  	  }
  	}
  	
  	Object userGroupsOption = options.get("GROUPS_OPTION");
  	if(userGroupsOption != null){
  	  if(userGroupsOption.equals("ON")){
  	    myOptions.put("groups", "true");
  	  }
  	  else if(userGroupsOption.equals("OFF")){
  	  	myOptions.put("groups", "false");
  	  }
  	}  	    
  } // end setFrontrunnerOptions
}
