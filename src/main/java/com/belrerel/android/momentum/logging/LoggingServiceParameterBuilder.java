/*
 * Collects the fields of one client event through chained setters, each of which returns this, and
 * passes them to its LoggingService. send() uses the overload that builds the data string from the
 * article id, reason and payload. send(String) uses the overload that takes the caller's data
 * directly and ignores those fields.
 */
package com.belrerel.android.momentum.logging;

public class LoggingServiceParameterBuilder
{
	private LoggingService.ClientEvent _event;
	private String _issueId;
	private String _integratorId = null;
	private String _articleId = null;
	/**
	 * Defaults to "" rather than null, so the description carries an "externalErrorCode=" pair
	 * even when no code is set.
	 */
	private String _externalErrorCode = "";
	private String _responseSizeExpected = null;
	private String _responseSizeActual = null;
	private LoggingService.ClientEventErrorType _errorType;
	private LoggingService.ClientEventUnderlyingReason _reason;
	private LoggingService.ClientEventPayload _payload;
	private LoggingService _service;

	public LoggingServiceParameterBuilder(LoggingService service)
	{
		_service = service;
	}

	public LoggingServiceParameterBuilder setIssueId(String issueId)
	{
		_issueId = issueId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event)
	{
		_event = event;
		return this;
	}

	public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode)
	{
		_externalErrorCode = externalErrorCode;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType)
	{
		_errorType = errorType;
		return this;
	}

	public LoggingServiceParameterBuilder setArticleId(String articleId)
	{
		_articleId = articleId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason)
	{
		_reason = reason;
		return this;
	}

	public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload)
	{
		_payload = payload;
		return this;
	}

	public void send()
	{
		// Reason and payload end up inside the data string; issue id, event, error code and error
		// type are sent as their own parameters.
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId, _responseSizeExpected,
				_responseSizeActual, _reason, _payload);
	}

	public void send(String data)
	{
		// Ignores article id, reason and payload; only issue id, event, error code, error type and
		// the given data are sent.
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, data);
	}
}
