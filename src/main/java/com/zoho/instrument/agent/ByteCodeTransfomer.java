/*
 * Rewrites configured classes with Javassist as the JVM loads them. For each configured method,
 * the original is renamed to name$mi_impl, and a copy under the original name gets a generated
 * body that calls the renamed method with all its arguments. Around that call, the body manages a
 * Call object: it binds the Call to the thread, runs the configured setters, starts or completes
 * the Call, and in catch clauses completes it and rethrows. Any failure returns the untouched
 * class bytes.
 */
package com.zoho.instrument.agent;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

public class ByteCodeTransfomer implements ClassFileTransformer{

	public static Logger logger = Logger.getLogger(ByteCodeTransfomer.class.getName());
	/**
	 * Maps the operation attribute from the XML to the switch codes below.
	 */
	private static Map<String, Integer> map = new HashMap<String, Integer>();
	private static final int COMPLETE_CALL = 0;
	private static final int START_CALL = 1;
	private static final int SET_THREADLOCAL = 2;
	private static final int INSTRUMENT_METHOD = 3;
	private static final int INJECT_CODE = 4;
	/**
	 * Orders a subclass before its superclass so the generated catch clauses compile; unrelated
	 * classes compare equal and keep their order under the stable sort.
	 */
	private static Comparator<CtClass> comparator;

	static{
		map.put("start", START_CALL);
		map.put("complete",COMPLETE_CALL);
		map.put("continue",SET_THREADLOCAL);
		map.put("instrument_method",INSTRUMENT_METHOD);
		map.put("inject_code",INJECT_CODE);

		comparator = new Comparator<CtClass>(){
			public int compare(CtClass o1, CtClass o2){
				if (o1.subclassOf(o2)){
					return -1;
				}
				else if (o2.subclassOf(o1)){
					return 1;
				}
				else return 0;
			}
		};
	}

	@Override
	public byte[] transform(ClassLoader loader,
							String className,
							Class<?> classBeingRedefined,
							ProtectionDomain protectionDomain,
							byte[] classfileBuffer)
			throws IllegalClassFormatException {
		// The JVM passes names in internal form such as com/x/Foo, so configuration keys must use
		// that form to match.
		if(!BCIXmlParser.isClassToBeInstrumented(className))
			return classfileBuffer;
		byte[] byteCode = classfileBuffer;
        try{
            // The default pool is shared across calls; appending the whole loader chain lets
            // Javassist resolve types visible to the class being transformed.
            ClassPool classPool = ClassPool.getDefault();
    			ClassLoader currLoader = loader;
    			while(currLoader != null){
    				classPool.appendClassPath(new LoaderClassPath(currLoader));
    				currLoader = currLoader.getParent();
    			}
            // Imports let the generated source name classes such as IOAnalytics without package
            // qualification.
            classPool.importPackage("com.zoho.instrument.agent");
            CtClass ctClass = classPool.makeClass(
                new ByteArrayInputStream(classfileBuffer)
            );
            classPool.importPackage("com.zoho.instrument");
            ClassConfig classConfig = BCIXmlParser.getClassConfiguration(className);
            importClassPackages(classPool, classConfig.getImportList());
            List<ClassConfig.Method> list= classConfig.getMethodList();
            for(ClassConfig.Method meth:list){
            	Integer operation = map.get(meth.getOperation());
				String[] params = meth.getParams();
				// With params, the comma-split type names pick an overload, e.g.
				// "java.lang.String,int" selects m(String,int).
				CtMethod ctMethod = params == null ? 
					ctClass.getDeclaredMethod(meth.getMethodName(), null) : 
					ctClass.getDeclaredMethod(meth.getMethodName(),
                          classPool.get(params));
                String newMethodName = ctMethod.getName()+"$mi_impl";
                CtClass[] exceptions = ctMethod.getExceptionTypes();
                // Copying must happen before the rename so the new method keeps the original name
                // and signature while the old body moves to the $mi_impl name.
                CtMethod newCtMethod = CtNewMethod.copy(ctMethod,meth.getMethodName(),ctClass,null);
    			ctMethod.setName(newMethodName);
                String returnType = ctMethod.getReturnType().getName();
                // Non-void methods keep the result in returnObj so the closing at the end can
                // return it after the finally block.
                String txt = returnType.equals("void")?"{":"{"+returnType+" returnObj;";
				String catchStatement = getCatchStatement(exceptions);
				String setterStatement = getSetterStatement(meth.getSetters());

			    // An operation name absent from the map unboxes null here and throws, which the
			    // outer catch turns into returning the original bytes.
			    switch(operation){
                  // For void save with no throws clause and call class X, this builds {X
                  // call=(X)...getRef(this);IOAnalytics.setThreadLocal(call);try{save$mi_impl($$);}catch(java.lang.RuntimeException
                  // e){call.complete(e);throw
                  // e;}finally{IOAnalytics.removeThreadLocal();}if(call!=null){call.complete();}}.
                  case COMPLETE_CALL:
                  txt+=classConfig.getCallClassName()+" call=("+classConfig.getCallClassName()+")com.zoho.instrument.agent.CallReferenceHandler.getRef(this);"
                          +"IOAnalytics.setThreadLocal(call);"
                          +setterStatement
                      +"try{";
                  txt = returnType.equals("void")?txt:txt+"returnObj=";
                  txt+=(newMethodName+"($$);}")+catchStatement+"finally{IOAnalytics.removeThreadLocal();}"
                      +"if(call!=null){"
                          +"call.complete();}";
                  break;
                  // Registers the new Call against this instance so later complete or continue
                  // methods on the same object find it with getRef; the Call is started but not
                  // completed here.
                  case START_CALL:
                  txt+=classConfig.getCallClassName()+" call=new "+classConfig.getCallClassName()+"();"
                      +"IOAnalytics.setThreadLocal(call);"
                      +"com.zoho.instrument.agent.CallReferenceHandler.addRef(this,call);"
                      +setterStatement
                      +"call.start();"
                      +"try{";
                  txt = returnType.equals("void")?txt:txt+"returnObj=";
                  txt+=(newMethodName+"($$);}")+catchStatement+"finally{IOAnalytics.removeThreadLocal();}";
                  break;
                  // Only binds the Call stored for this instance to the thread for the duration of
                  // the method.
                  case SET_THREADLOCAL:
                  txt+=classConfig.getCallClassName()+" call=("+classConfig.getCallClassName()+")com.zoho.instrument.agent.CallReferenceHandler.getRef(this);"
                      +"IOAnalytics.setThreadLocal(call);"
                      +setterStatement
                      +"try{";
                  txt = returnType.equals("void")?txt:txt+"returnObj=";
                  txt+=(newMethodName+"($$);}")+catchStatement+"finally{IOAnalytics.removeThreadLocal();}";
                  break;
                  // Starts and completes a fresh Call within one invocation; it is not registered
                  // against the instance.
                  case INSTRUMENT_METHOD:
                  txt+=classConfig.getCallClassName()+" call=new "+classConfig.getCallClassName()+"();"
                      +"IOAnalytics.setThreadLocal(call);"
                      +setterStatement
                      +"call.start();"
                      +"try{";
                  txt = returnType.equals("void")?txt:txt+"returnObj=";
                  txt+=(newMethodName+"($$);}")+catchStatement+"finally{IOAnalytics.removeThreadLocal();}"
                      +"call.complete();";
                  break;
				  // The configured code replaces the whole body, with single quotes turned into
				  // double quotes so the XML can hold string literals; forcing void means only a
				  // closing brace is added, so the code must return a value itself for non-void
				  // methods.
				  case INJECT_CODE:
				  if(meth.getCode()==null){
					throw new Exception("Inject Code is missing in xml");
				  }
				  txt= "{"+meth.getCode().replace("'","\"");
				  returnType = "void";
				  break;
                }
                txt = returnType.equals("void")?txt+"}":txt+"return returnObj;}";
                logger.info("Modified code for class "+className+" and method "+ctMethod.getName()+" is "+txt);
                newCtMethod.setBody(txt);
                ctClass.addMethod(newCtMethod);
            }
            // Detaching removes the class from the shared pool, so a later makeClass for the same
            // name does not meet a frozen copy.
            byteCode = ctClass.toBytecode();
            ctClass.detach();
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while instrumenting class:"+className+" hence returning the original byte code",e);
        }
		return byteCode;
	}
	
	private void importClassPackages(ClassPool pool,String[] importList){
		if(importList!= null){
			for(String importpackage:importList){
				pool.importPackage(importpackage);
			}
		}
	}
	
	/**
	 * Each setter becomes a call on the Call object, e.g. "setQuery($1)" gives
	 * "call.setQuery($1);", where $1 is the method's first argument in Javassist source.
	 */
	private String getSetterStatement(String[] setters){
		if(setters == null){
			return "";
		}
		else{
			StringBuilder builder = new StringBuilder();
			for(String set:setters){
				builder.append(
					"call."+set.replace("'","\"") + ";"
				);
			}
			return builder.toString();
		}
	}
	
	/**
	 * With no declared exceptions, a single RuntimeException catch passes the exception to
	 * complete. Otherwise, each declared type plus RuntimeException gets a catch that calls
	 * complete() and rethrows; e.g. throws IOException gives catches for IOException and
	 * RuntimeException.
	 */
	private static String getCatchStatement(CtClass[] exceptions)
        throws NotFoundException{
        if(exceptions.length==0){
            return "catch(java.lang.RuntimeException e){call.complete(e);throw e;}";
        }	
        String catchStatement = "";
        List<CtClass> list = new ArrayList<CtClass>();
        for(int i=0;i<exceptions.length;i++){
            if(!(exceptions[i].getName()).equals("java.lang.RuntimeException")){
                list.add(exceptions[i]);
            }
        }
        list.add(ClassPool.getDefault().get("java.lang.RuntimeException"));
        Collections.sort(list,comparator);
        // The list is never shorter than the array, because at most one declared RuntimeException
        // is dropped before one is added back.
        exceptions = list.toArray(exceptions);
        for(int i=0;i<exceptions.length;i++){
            catchStatement+="catch(" + exceptions[i].getName() +" e){call.complete();throw e;}";
        }
        return catchStatement;
    }
}
