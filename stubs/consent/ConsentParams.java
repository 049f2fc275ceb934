/*
 * Stand-in for Google's User Messaging Platform (consent) request parameters.
 */
package consent;

public class ConsentParams {
    public static class Builder {
        public ConsentParams build() {
            return new ConsentParams();
        }
    }
}
