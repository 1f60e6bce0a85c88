// Stand-in for the Fire TV Integration SDK (a device's shared library): what AmazonContentId and
// AmazonProfileId share, an id in a namespace and its builder.
package com.amazon.tv.developer.sdk.content.personalization.model;

import java.util.function.BiFunction;

public class NamespacedId {
    private final String id;
    private final String namespace;

    NamespacedId(String id, String namespace) {
        this.id = id;
        this.namespace = namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + id;
    }

    public static class Builder<T extends NamespacedId> {
        private final BiFunction<String, String, T> create;
        private String id;
        private String namespace;

        Builder(BiFunction<String, String, T> create) {
            this.create = create;
        }

        public Builder<T> id(String id) {
            this.id = id;
            return this;
        }

        public Builder<T> namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public T build() {
            return create.apply(id, namespace);
        }
    }
}
