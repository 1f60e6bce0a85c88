// Stand-in for the Fire TV Integration SDK (a device's shared library): a content id in a namespace.
package com.amazon.tv.developer.sdk.content.personalization.model;

public class AmazonContentId extends NamespacedId {
    private AmazonContentId(String id, String namespace) {
        super(id, namespace);
    }

    public static Builder<AmazonContentId> builder() {
        return new Builder<>(AmazonContentId::new);
    }
}
