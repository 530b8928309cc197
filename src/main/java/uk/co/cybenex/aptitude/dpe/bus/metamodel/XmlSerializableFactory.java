package uk.co.cybenex.aptitude.dpe.bus.metamodel;

import uk.co.cybenex.aptitude.dpe.bus.metamodel.dataobject.DataObjectDeserializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.ht.HierarchyTransformationSerializerDeserializer;
import uk.co.cybenex.aptitude.dpe.bus.metamodel.simplerule.ProcedureHeaderDeserializer;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElement;
import uk.co.cybenex.aptitude.metamodel.AptitudeProjectElementType;

/**
 * Class responsible for returning instances of serializers and deserializers
 * for Aptitude metamodel entities of given type.
 */
public class XmlSerializableFactory {

	/**
	 * Returns serializer for Project Element entities of given type. Not all
	 * entities must be supported.
	 * 
	 * @param type
	 *            Project entity type (data object, conector, etc.)
	 * @return Serializer for this entity
	 * @throws XmlSerializationException
	 *             When the entity type is not supported.
	 */
	@SuppressWarnings("unchecked")
    public static IXMLMetamodelSerializer<?> getSeserializer( AptitudeProjectElementType type ) 
	throws XmlSerializationException {
		// Only HIERARCHY_TRANSFORMATION has a serializer here. Every other type throws.
		IXMLMetamodelSerializer s = null;
		switch( type )
		{
		case HIERARCHY_TRANSFORMATION:
			s = new HierarchyTransformationSerializerDeserializer();
			break;
		}
		if( s == null )
			throw new XmlSerializationException(type);
		return s;
	}

    @SuppressWarnings("unchecked")
    public static IXMLMetamodelDeserializer<? extends AptitudeProjectElement> getDeserializer(
            AptitudeProjectElementType type) throws XmlSerializationException {
        // Each call returns a new instance, so deserializer state such as getDependsOn is not
        // shared between calls.
        IXMLMetamodelDeserializer s = null;
        switch (type) {
        case HIERARCHY_TRANSFORMATION:
            s = new HierarchyTransformationSerializerDeserializer();
            break;
        case DATA_OBJECT:
        	s = new DataObjectDeserializer();
            break;
        case PROCEDURE:
            s = new ProcedureHeaderDeserializer();
            break;
        }
        if (s == null)
            throw new XmlSerializationException(type);
        return s;
    }
}
