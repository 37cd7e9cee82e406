/*
 * Forwards each CachePeer call made on this object to a remote cache peer through the RMI
 * reference held in ref, so a caller can use a peer in another JVM as if it were local. A static
 * initializer checks once whether RemoteRef offers the reflective invoke(Remote, Method, Object[],
 * long). If it does, the initializer also looks up a Method object for each of the eleven
 * CachePeer operations, and it records the outcome in useNewInvoke. Every remote method then
 * branches on that flag: either one reflective invoke with an argument array and a per-method
 * hash, or the stream path of newCall, writing arguments, invoke(call), reading the result and
 * done(call), keyed by the operation's index in operations and by interfaceHash. All methods
 * translate failures the same way, passing RuntimeException and RemoteException through and
 * wrapping any other checked exception in UnexpectedException.
 */
package net.sf.ehcache.distribution;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.List;

import net.sf.ehcache.Element;

/**
 * Implements CachePeer so callers can hold it by that interface; all fields here are static and
 * shared by every instance, while the inherited ref is per instance.
 */
public final class RMICachePeer_Stub extends RemoteStub implements CachePeer, Remote {
  private static final long serialVersionUID = 2;
  
  /**
   * Operation table for the stream path; each method passes its own position here to newCall, from
   * 0 for getElements to 10 for send, so reordering or inserting entries changes which operation
   * every later index names.
   */
  private static final Operation[] operations = { 
    new Operation("java.util.List getElements(java.util.List)"),
    new Operation("java.lang.String getGuid()"),
    new Operation("java.util.List getKeys()"),
    new Operation("java.lang.String getName()"),
    new Operation("net.sf.ehcache.Element getQuiet(java.io.Serializable)"),
    new Operation("java.lang.String getUrl()"),
    new Operation("java.lang.String getUrlBase()"),
    new Operation("void put(net.sf.ehcache.Element)"),
    new Operation("boolean remove(java.io.Serializable)"),
    new Operation("void removeAll()"),
    new Operation("void send(java.util.List)")
  };
  
  /**
   * Sent with every newCall on the stream path; the reflective path does not use it and passes a
   * per-method hash instead.
   */
  private static final long interfaceHash = -7357929186976257546L;
  
  /**
   * Class objects cached by the static initializer through classForName; each is null until its
   * first lookup and reused afterwards, so a type needed by several methods, such as List or
   * Serializable, is loaded only once.
   */
  static java.lang.Class cachePeerClass;
  static java.lang.Class listClass;
  static java.lang.Class serializableClass;
  static java.lang.Class elementClass;
  static java.lang.Class remoteRefClass;
  static java.lang.Class remoteClass;
  static java.lang.Class methodClass;
  static java.lang.Class objectArrayClass;
  /**
   * Targets of the reflective invoke, one per CachePeer method; they are read only when
   * useNewInvoke is true, which after the static initializer finishes means every lookup
   * succeeded.
   */
  private static java.lang.reflect.Method getElementsMethod;
  private static java.lang.reflect.Method getGuidMethod;
  private static java.lang.reflect.Method getKeysMethod;
  private static java.lang.reflect.Method getNameMethod;
  private static java.lang.reflect.Method getQuietMethod;
  private static java.lang.reflect.Method getUrlMethod;
  private static java.lang.reflect.Method getUrlBaseMethod;
  private static java.lang.reflect.Method putMethod;
  private static java.lang.reflect.Method removeMethod;
  private static java.lang.reflect.Method removeAllMethod;
  private static java.lang.reflect.Method sendMethod;
  /**
   * Chooses the call path for every method; it ends up true only if RemoteRef has the reflective
   * invoke and every getMethod lookup below succeeded.
   */
  private static boolean useNewInvoke;
  
  static {
    // Any NoSuchMethodException, whether from the probe or from a CachePeer lookup, ends the block
    // and leaves the flag false; a missing class instead raises NoClassDefFoundError from
    // classForName, which this catch does not handle, so the class fails to initialise.
    try {
      // Use the reflective RemoteRef.invoke (1.2 stub protocol) when it is available
      java.lang.Class remoteRefClass;
      // The local variable shadows the static field of the same name, so the field is written out
      // in full to read and fill the cache.
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.remoteRefClass == null) {
        remoteRefClass = net.sf.ehcache.distribution.RMICachePeer_Stub.remoteRefClass = classForName("java.rmi.server.RemoteRef");
      } else {
        remoteRefClass = net.sf.ehcache.distribution.RMICachePeer_Stub.remoteRefClass;
      }
      // Parameter types of the reflective invoke, in the order Remote, Method, Object[] and long;
      // the array class is found by its binary name.
      java.lang.Class[] paramTypes = new java.lang.Class[4];
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.remoteClass == null) {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.remoteClass = classForName("java.rmi.Remote");
      } else {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.remoteClass;
      }
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.methodClass == null) {
        paramTypes[1] = net.sf.ehcache.distribution.RMICachePeer_Stub.methodClass = classForName("java.lang.reflect.Method");
      } else {
        paramTypes[1] = net.sf.ehcache.distribution.RMICachePeer_Stub.methodClass;
      }
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.objectArrayClass == null) {
        paramTypes[2] = net.sf.ehcache.distribution.RMICachePeer_Stub.objectArrayClass = classForName("[Ljava.lang.Object;");
      } else {
        paramTypes[2] = net.sf.ehcache.distribution.RMICachePeer_Stub.objectArrayClass;
      }
      paramTypes[3] = long.class;
      
      // Only probes for the method; the returned Method is discarded, and a missing method throws
      // NoSuchMethodException straight to the catch.
      remoteRefClass.getMethod("invoke", paramTypes);
      // Set before the CachePeer lookups; if any of them throws, the catch turns it back to false,
      // so a partly filled set of Method fields is never used.
      useNewInvoke = true;
      
      // Each lookup below re-reads the CachePeer class from the cache field and rebuilds
      // paramTypes with the exact declared parameter types, since getMethod matches on them;
      // methods without parameters get an empty array.
      java.lang.Class cachePeerClass;
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[1];
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.listClass == null) {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.listClass = classForName("java.util.List");
      } else {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.listClass;
      }
      
      getElementsMethod = cachePeerClass.getMethod("getElements", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[0];
      
      getGuidMethod = cachePeerClass.getMethod("getGuid", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[0];
      
      getKeysMethod = cachePeerClass.getMethod("getKeys", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[0];
      
      getNameMethod = cachePeerClass.getMethod("getName", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      // getQuiet and remove both declare Serializable, so they must be looked up with that type
      // rather than Object.
      paramTypes = new java.lang.Class[1];
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.serializableClass == null) {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.serializableClass = classForName("java.io.Serializable");
      } else {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.serializableClass;
      }
      
      getQuietMethod = cachePeerClass.getMethod("getQuiet", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[0];
      
      getUrlMethod = cachePeerClass.getMethod("getUrl", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[0];
      
      getUrlBaseMethod = cachePeerClass.getMethod("getUrlBase", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[1];
      // put is looked up with Element as its only parameter type.
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.elementClass == null) {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.elementClass = classForName("net.sf.ehcache.Element");
      } else { 
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.elementClass;
      }
      
      putMethod = cachePeerClass.getMethod("put", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[1];
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.serializableClass == null) {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.serializableClass = classForName("java.io.Serializable");
      } else {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.serializableClass;
      }
      
      removeMethod = cachePeerClass.getMethod("remove", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[0];
      
      removeAllMethod = cachePeerClass.getMethod("removeAll", paramTypes);
      
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass == null) {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass = classForName("net.sf.ehcache.distribution.CachePeer");
      } else {
        cachePeerClass = net.sf.ehcache.distribution.RMICachePeer_Stub.cachePeerClass;
      }
      paramTypes = new java.lang.Class[1];
      if (net.sf.ehcache.distribution.RMICachePeer_Stub.listClass == null) {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.listClass = classForName("java.util.List");
      } else {
        paramTypes[0] = net.sf.ehcache.distribution.RMICachePeer_Stub.listClass;
      }
      
      // send takes a List, reusing the List class cached while looking up getElements.
      sendMethod = cachePeerClass.getMethod("send", paramTypes);
    } catch (java.lang.NoSuchMethodException e) {
      // Method fields not reached before the failure stay null; with the flag false, no method
      // reads them.
      useNewInvoke = false;
    }
  }
  
  public RMICachePeer_Stub() { }
  
  /**
   * Takes the remote reference that every method below calls through as ref.
   */
  public RMICachePeer_Stub(RemoteRef paramref) { super(paramref); }
  
  /**
   * Converts the checked ClassNotFoundException into NoClassDefFoundError, keeping only its
   * message, so the static initializer needs no catch for it.
   */
  static java.lang.Class classForName(java.lang.String className) {
    try { 
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) { 
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Sends list to the peer and returns the List it answers with. On the reflective path the
   * argument is put in a one-element array and the returned Object is cast; on the stream path the
   * list is written to the call's output stream and the answer is read from its input stream.
   */
  @Override
  public List getElements(List list) throws RemoteException  {
    try {
      if (useNewInvoke) {
        // The long is this method's hash, which the reflective invoke takes in place of an
        // operation index.
        Object obj = ref.invoke(this, getElementsMethod, new java.lang.Object[] { list }, -4376068039852039191L);
        
        return ((java.util.List) obj);
      } else {
        // Index 0 selects the getElements entry of operations.
        java.rmi.server.RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
        try {
          java.io.ObjectOutput out = call.getOutputStream();
          // An IOException here means the argument could not be serialised, so it is reported as
          // MarshalException before the call is executed.
          out.writeObject(list);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling arguments", e);
        }
        // Executes the call and waits for the reply; a remote failure surfaces here as an
        // exception and skips the read below.
        ref.invoke(call);
        java.util.List $result;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $result = (java.util.List) in.readObject();
        } catch (java.io.IOException e) {
          throw new java.rmi.UnmarshalException("error unmarshalling return", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new java.rmi.UnmarshalException("error unmarshalling return", e);
        } finally {
          // Runs whether or not reading succeeds, so the call is released even when the reply
          // cannot be deserialised.
          ref.done(call);
        }
        return $result;
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
  
  /**
   * Returns the peer's guid. With no arguments, the reflective path passes null for the argument
   * array, and the stream path writes nothing before executing operation index 1.
   */
  @Override
  public String getGuid()
    throws RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = -5018535278819932267L;
        
        Object $result = ref.invoke(this, getGuidMethod, null, hash);
        
        return ((java.lang.String) $result); }
      // Reached only when useNewInvoke is false, since the reflective branch has already returned.
      java.rmi.server.RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
      
      ref.invoke(call);
      java.lang.String $result;
      try {
        java.io.ObjectInput in = call.getInputStream();
        $result = (java.lang.String)in.readObject();
      } catch (java.io.IOException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } catch (java.lang.ClassNotFoundException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
      return $result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Returns the peer's list of keys, following the same no-argument pattern as getGuid but with
   * operation index 2.
   */
  @Override
  public List getKeys()
    throws RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = 3157475003063493488L;
        
        Object $result = ref.invoke(this, getKeysMethod, null, hash);
        
        return ((java.util.List) $result); }
      java.rmi.server.RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
      
      ref.invoke(call);
      java.util.List $result;
      try {
        java.io.ObjectInput in = call.getInputStream();
        $result = (java.util.List)in.readObject();
      } catch (java.io.IOException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } catch (java.lang.ClassNotFoundException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
      return $result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Returns the peer's name; same no-argument pattern, with operation index 3.
   */
  @Override
  public String getName()
    throws RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = 6317137956467216454L;
        
        Object $result = ref.invoke(this, getNameMethod, null, hash);
        
        return ((java.lang.String) $result); }
      java.rmi.server.RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
      
      ref.invoke(call);
      java.lang.String $result;
      try {
        java.io.ObjectInput in = call.getInputStream();
        $result = (java.lang.String)in.readObject();
      } catch (java.io.IOException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } catch (java.lang.ClassNotFoundException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
      return $result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Fetches one element from the peer by key, using operation index 4 on the stream path; the key
   * is written as the single argument and the reply is cast to Element.
   */
  @Override
  public Element getQuiet(Serializable serializable)
    throws RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = -2489236551407760788L;
        
        Object $result = ref.invoke(this, getQuietMethod, new java.lang.Object[] { serializable }, hash);
        
        return ((net.sf.ehcache.Element) $result); }
      java.rmi.server.RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
      try {
        java.io.ObjectOutput out = call.getOutputStream();
        out.writeObject(serializable);
      } catch (java.io.IOException e) {
        throw new java.rmi.MarshalException("error marshalling arguments", e);
      }
      ref.invoke(call);
      net.sf.ehcache.Element $result;
      try {
        java.io.ObjectInput in = call.getInputStream();
        $result = (net.sf.ehcache.Element) in.readObject();
      } catch (java.io.IOException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } catch (java.lang.ClassNotFoundException e) {
        // A ClassNotFoundException while reading means the local JVM cannot load the class of the
        // returned object; it is reported as UnmarshalException, like an I/O failure.
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
      return $result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Returns the peer's url; no-argument pattern with operation index 5.
   */
  @Override
  public String getUrl()
    throws RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = -3916922505016776705L;
        
        Object $result = ref.invoke(this, getUrlMethod, null, hash);
        
        return ((java.lang.String) $result); }
      java.rmi.server.RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
      
      ref.invoke(call);
      java.lang.String $result;
      try {
        java.io.ObjectInput in = call.getInputStream();
        $result = (java.lang.String)in.readObject();
      } catch (java.io.IOException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } catch (java.lang.ClassNotFoundException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
      return $result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Returns the peer's url base; no-argument pattern with operation index 6.
   */
  @Override
  public String getUrlBase()
    throws RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = -2605516070532365148L;
        
        Object $result = ref.invoke(this, getUrlBaseMethod, null, hash);
        
        return ((java.lang.String) $result); }
      java.rmi.server.RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
      
      ref.invoke(call);
      java.lang.String $result;
      try {
        java.io.ObjectInput in = call.getInputStream();
        $result = (java.lang.String)in.readObject();
      } catch (java.io.IOException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } catch (java.lang.ClassNotFoundException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
      return $result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Sends one element to the peer and expects no value back. The stream path uses operation index
   * 7, writes the element, executes the call and then calls done without reading a result.
   */
  @Override
  public void put(Element element)
    throws IllegalArgumentException, IllegalStateException, RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = -9129621168805254110L;
        
        ref.invoke(this, putMethod, new java.lang.Object[] { element }, hash);
      } else {
        java.rmi.server.RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
        try {
          java.io.ObjectOutput out = call.getOutputStream();
          out.writeObject(element);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling arguments", e);
        }
        
        ref.invoke(call);
        ref.done(call);
      } } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Asks the peer to remove the entry for the given key and returns its boolean answer. The
   * reflective path receives the answer as a Boolean and unboxes it; the stream path writes the
   * key under operation index 8 and reads a primitive boolean.
   */
  @Override
  public boolean remove(Serializable serializable)
    throws IllegalStateException, RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = 878263641853290417L;
        
        Object $result = ref.invoke(this, removeMethod, new java.lang.Object[] { serializable }, hash);
        
        return ((java.lang.Boolean) $result).booleanValue(); }
      java.rmi.server.RemoteCall call = ref.newCall(this, operations, 8, interfaceHash);
      try {
        java.io.ObjectOutput out = call.getOutputStream();
        out.writeObject(serializable);
      } catch (java.io.IOException e) {
        throw new java.rmi.MarshalException("error marshalling arguments", e);
      }
      ref.invoke(call);
      boolean $result;
      try {
        java.io.ObjectInput in = call.getInputStream();
        // readBoolean reads a primitive and cannot throw ClassNotFoundException, so only
        // IOException is mapped to UnmarshalException here.
        $result = in.readBoolean();
      } catch (java.io.IOException e) {
        throw new java.rmi.UnmarshalException("error unmarshalling return", e);
      } finally {
        ref.done(call);
      }
      
      return $result;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Asks the peer to clear its entries; with no arguments and no result, the stream path just
   * executes operation index 9 and calls done.
   */
  @Override
  public void removeAll()
    throws IllegalStateException, RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = -8769766718210093917L;
        
        ref.invoke(this, removeAllMethod, null, hash);
      } else {
        java.rmi.server.RemoteCall call = ref.newCall(this, operations, 9, interfaceHash);
        
        ref.invoke(call);
        ref.done(call);
      } } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
  
  /**
   * Sends a list to the peer with no result expected; the stream path uses operation index 10 and
   * writes the list as its only argument.
   */
  @Override
  public void send(List list)
    throws RemoteException
  {
    try
    {
      if (useNewInvoke)
      {
        long hash = 5956270039998675550L;
        
        ref.invoke(this, sendMethod, new java.lang.Object[] { list }, hash);
      }
      else
      {
        java.rmi.server.RemoteCall call = ref.newCall(this, operations, 10, interfaceHash);
        try {
          java.io.ObjectOutput out = call.getOutputStream();
          out.writeObject(list);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling arguments", e);
        }
        
        ref.invoke(call);
        ref.done(call);
      } } catch (RuntimeException e) {
      // Same translation as in every other method: declared exception kinds are rethrown as they
      // are, and the rest are wrapped in UnexpectedException.
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e) ;      
    }
  }
}
