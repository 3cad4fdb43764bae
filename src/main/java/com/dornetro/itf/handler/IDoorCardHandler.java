package com.dornetro.itf.handler;

import java.util.Map;

/**
 * The contract the interface server calls on a door-card plug-in.
 */
public interface IDoorCardHandler {
	/**
	 * Each job takes its input as a key-value map and answers with one.
	 */
	Map<String, Object> readCard(Map<String, Object> input);

	Map<String, Object> writeCard(Map<String, Object> input);

	Map<String, Object> eraseCard(Map<String, Object> input);
}
