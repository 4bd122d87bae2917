package obdenor.timestamp;

import java.io.IOException;

/**
 * Turns one TSRequest into a TSResponse. Failures surface as IOException.
 */
public interface Timestamper {
	TSResponse generateTimestamp(TSRequest request) throws IOException;
}
