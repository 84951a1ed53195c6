import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.altalin.sdk.AltalinClient;
import io.altalin.sdk.AltalinEnvelope;
import io.altalin.sdk.TokenFunc;
import io.altalin.stub.KeyServiceStub;

/**
 * Signs in as a user, encrypts a text for the receivers given, prints the envelope as JSON, then
 * decrypts it and prints the text.
 * 
 * Arguments: BASE_URL USER TEXT RECEIVER...
 */
public class Example {
	public static void main(final String[] args) throws Exception {
		// The customer's sign-in is stood in for by an unsigned JWT.
		final TokenFunc tokenFunc = () -> KeyServiceStub.unsignedJwt(args[1]);
		final AltalinClient client = new AltalinClient(args[0], args[0], "http://localhost", tokenFunc);

		final AltalinEnvelope envelope = client.encrypt(args[2].getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(args, 3, args.length));
		System.out.println(new ObjectMapper().writeValueAsString(envelope));

		System.out.println(new String(client.decrypt(envelope), StandardCharsets.UTF_8));
	}
}
