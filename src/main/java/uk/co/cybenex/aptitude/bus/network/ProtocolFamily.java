package uk.co.cybenex.aptitude.bus.network;

/**
 * Rodzina protokow. Dostepne wartosci to 
 * <ul>
 * <li>PF_Aptitude_Classic(1),</li>
 * <li>PF_Aptitude_Enterprise(2);</li>
 * </ul>
 *
 */
public enum ProtocolFamily
{
    
    /**
     * The numbers are protocol ids, read through getProto().
     */
    PF_Aptitude_Classic (1),
    PF_Aptitude_Enterprise (2);

    /**
     * Identyfikator protokou.
     */
    private int proto;

    /**
     * Tworzy wartosc skojarzona z identyfikatorem protokou.
     * 
     * @param proto is <code>int</code>
     */
    ProtocolFamily(int proto)
    {
        setProto(proto);
    }
    
    /**
     * Zwraca identyfikator protokou.
     * 
     * @return int
     */
    public int getProto()
    {
        return proto;
    }
    
    /**
     * Ustawia identyfikator protokou.
     * 
     * @param proto is <code>int</code>
     */
    public void setProto(int proto)
    {
        // Changing this alters the shared enum constant for the whole JVM.
        this.proto = proto;
    }
}
