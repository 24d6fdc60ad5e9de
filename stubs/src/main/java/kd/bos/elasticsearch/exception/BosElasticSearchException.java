// Stand-in for the platform's search exception: the message is the JSON array of failed bulk items.
package kd.bos.elasticsearch.exception;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class BosElasticSearchException extends KDException {

    private static final long serialVersionUID = 1L;

    private final String json;

    public BosElasticSearchException(String json) {
        super(BosErrorCode.fulltextException, json);
        this.json = json;
    }

    @Override
    public String getMessage() {
        return json;
    }
}
