/*
 * Installs the bytecode rewriter when the JVM starts with this agent. If instrumentation is
 * switched off, it logs and returns without touching any class; otherwise it loads the rewrite
 * rules from the file named by the agent argument and only then registers the transformer.
 */
package com.zoho.instrument.agent;

import com.zoho.instrument.InstrumentInitiator;

import java.lang.instrument.Instrumentation;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's entry: java -javaagent:instrument.jar=&lt;BCI xml file&gt; with -Dcom.zoho.instrument=true.
 */
public class InstrumentAgent {

	private static Logger logger = Logger.getLogger(InstrumentAgent.class.getName());

	public static void premain(String agentArgs, Instrumentation inst) throws Exception {
		if (!InstrumentInitiator.instrumentEnabled) {
			logger.log(Level.INFO, "Instrumentation is not enabled, no class is rewritten");
			return;
		}
		new BCIXmlParser().loadFromFile(agentArgs);
		inst.addTransformer(new ByteCodeTransfomer());
	}
}
