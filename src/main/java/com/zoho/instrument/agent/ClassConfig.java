/*
 * Holds the parsed settings for one class: the call class name, the imports split on commas, and
 * the methods to instrument in the order they were added. Each Method entry keeps its raw name,
 * operation and code, with params split on commas and setters split on semicolons, ready for the
 * transformer to use.
 */
package com.zoho.instrument.agent;

import java.util.ArrayList;
import java.util.List;

class ClassConfig{

	private String instrumentedClassName;
	private String callClassName;
	private String[] importlist;
	
	class Method{
		private String methodName;
		private String operation;
		private String[] params;
		private String[] setters;
		private String code;

		Method(String methodName,
				String operation,
				String params,
				String setters,
				String code
	   ){
			this.methodName = methodName;
			this.operation = operation;
			this.code = code;
			// "java.lang.String,int" gives two type names; no trimming is done, so spaces become
			// part of the names.
			this.params = params == null ? null : params.split(",");
			// "setQuery($1);setUserId($2)" gives two setters; trailing empty pieces are dropped by
			// String.split.
			this.setters = setters == null ? null : setters.split(";");
		}
		public String getOperation(){
			return operation;
		}
		public String[] getParams(){
			return params;
		}
		public String getMethodName(){
			return methodName;
		}
		public String[] getSetters(){
			return setters;
		}
		public String getCode(){
			return code;
		}
	}

	/**
	 * getMethodList returns this list itself, so callers see and share later additions.
	 */
	List<Method> methods = new ArrayList<Method>();
	
	public ClassConfig(String className,String callClass,String imports){
		instrumentedClassName = className;
		callClassName = callClass;
		// Without imports, importlist stays null, and the transformer skips importing.
		if(imports!=null){
			setImport(imports);
		}
	}

	private void setImport(String imports){
		importlist = imports.split(",");
	}
	
	public void addMethodToBeInstrumented(String methodName,String operation,String params,String setters,String code){
		methods.add(new Method(methodName,operation,params,setters,code));
	}
	
	public List<Method> getMethodList(){
		return methods;
	}
	
	public String getCallClassName(){
		return callClassName;
	}
	
	public String[] getImportList(){
		return importlist;
	}
}
