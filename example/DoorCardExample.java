/*
 * The start: does the interface server's part. Creates the handler, runs one job (read, write or
 * erase) with key=value pairs as its input (arr and dep as yyyy-MM-dd HH:mm) and prints the answer.
 */
import com.dornetro.itf.doorcardimpl.DoorCardChuangJiaImpl;
import com.dornetro.itf.doorcardimpl.DoorCardEncoderStub;
import com.dornetro.itf.handler.IDoorCardHandler;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class DoorCardExample {
	public static void main(String[] args) throws Exception {
		final DoorCardEncoderStub encoder = new DoorCardEncoderStub();
		IDoorCardHandler handler = new DoorCardChuangJiaImpl() {
			// JNA calls the encoder DLL only on Windows, so the encoder stand-in is handed in here.
			@Override
			public DoorCardLibrary getLibrary() {
				return encoder;
			}
		};
		Map<String, Object> input = new HashMap<String, Object>();
		// args[0] names the job and pairs start at index 1, so an empty args throws below at
		// args[0]. An argument without '=' makes indexOf return -1 and substring throw.
		for (int i = 1; i < args.length; i++) {
			String key = args[i].substring(0, args[i].indexOf('='));
			// The value is everything after the first '=', so "a=b=c" gives key "a" and value
			// "b=c".
			String value = args[i].substring(key.length() + 1);
			if ("arr".equals(key) || "dep".equals(key)) {
				// arr and dep go in as Long epoch milliseconds, parsed in the JVM's default time
				// zone. All other values stay strings.
				input.put(key, new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(value).getTime());
			} else {
				input.put(key, value);
			}
		}
		Map<String, Object> output;
		if ("read".equals(args[0])) {
			output = handler.readCard(input);
		} else if ("write".equals(args[0])) {
			output = handler.writeCard(input);
		} else if ("erase".equals(args[0])) {
			output = handler.eraseCard(input);
		} else {
			throw new IllegalArgumentException("usage: read|write|erase [key=value ...]");
		}
		System.out.println(output);
	}
}
