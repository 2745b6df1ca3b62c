package org.rallavan.paas.interfaces;

// a context that has a content store
public interface PAASContext {
	ContentStorage getContentStore();
}
