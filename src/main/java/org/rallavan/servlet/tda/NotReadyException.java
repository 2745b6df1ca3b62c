package org.rallavan.servlet.tda;

// a response is not ready to take more output
@SuppressWarnings("serial")
public class NotReadyException extends Exception {
}
