/*
 * Holds the reply to one conversation. A `CountDownLatch` of count 1 is released by `setResponse`
 * after it stores the header and the message, and `awaitResponse` blocks on that latch.
 */
package uk.co.cybenex.aptitude.bus.subsystems;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.cybenex.aptitude.bus.network.Header;
import uk.co.cybenex.aptitude.serialization.IMessage;

/**
 * Conversation response structure.
 * Purpose: holds the response and lets the caller wait until it arrives.
 */
class ConversationResponse
{
    protected CountDownLatch latch = new CountDownLatch(1);

    protected Header header;
    protected IMessage message;

    public Header getHeader()
    {
        return header;
    }

    public IMessage getMessage()
    {
        return message;
    }

    public ConversationResponse()
    {
    }

    public void awaitResponse(long timeoutInMillis) throws InterruptedException
    {
        // Zero or below waits without limit; `ConversationClient` passes -1 for no deadline and
        // never passes 0.
        if (timeoutInMillis <= 0)
        {
            latch.await();
        }
        else
            latch.await(timeoutInMillis, TimeUnit.MILLISECONDS);
    }

    public void setResponse(Header header, IMessage payload)
    {
        this.header = header;
        this.message = payload;
        // The count-down comes after both assignments, so a thread returning from `await` sees
        // them. A second call overwrites the fields, but its count-down has no further effect.
        latch.countDown();
    }
}
