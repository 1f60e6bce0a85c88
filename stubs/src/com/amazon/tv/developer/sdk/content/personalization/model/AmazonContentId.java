// Stand-in for the Fire TV Integration SDK (a device's shared library): an id in a namespace.
package com.amazon.tv.developer.sdk.content.personalization.model;

public class AmazonContentId {
    private final String id;
    private final String namespace;

    private AmazonContentId(String id, String namespace) {
        this.id = id;
        this.namespace = namespace;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return namespace + ":" + id;
    }

    public static class Builder {
        private String id;
        private String namespace;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public AmazonContentId build() {
            return new AmazonContentId(id, namespace);
        }
    }
}
