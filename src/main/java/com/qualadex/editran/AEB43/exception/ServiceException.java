package com.qualadex.editran.AEB43.exception;

/**
 * A failure of the service that builds the Norma 43 report.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;
}
