/*
 * Presents the response side of an exchange as a ResponseProxy, fetching the exchange's response
 * again on every call instead of keeping a reference.
 */
package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.http.message.ResponseProxy;
import com.brideto.membrane.core.exchange.Exchange;
import com.brideto.membrane.core.http.Response;

public class MembraneResponseProxy extends MembraneMessageProxy implements ResponseProxy
{
    private Exchange exchange;

    public MembraneResponseProxy(Exchange exchange)
    {
        this.exchange = exchange;
    }

    @Override
    protected Response getMessage()
    {
        return this.exchange.getResponse();
    }

    @Override
    public long getTimeReceived()
    {
        // The receive time is read from the exchange, not from the response message.
        return this.exchange.getTimeResReceived();
    }

    @Override
    public int getStatusCode()
    {
        return getMessage().getStatusCode();
    }

    @Override
    public String getReasonPhrase()
    {
        return getMessage().getStatusMessage();
    }
}
