/*
 * Builds, once per class load, the attribute tables for a service authorization exchange. For the
 * request and for the response there is a map from attribute code to the QMPAttribute fetched by
 * name from QMPElementRepository, plus a map marking the codes that must be present. The static
 * block fills all four maps through init before any instance exists, so every instance shares the
 * same tables. The two constructors only delegate to QMPPacketBase, and the four overridden
 * getters return those shared maps.
 */
package ericsson.services.mms.gtp.quota.packets;

import ericsson.services.mms.gtp.quota.QMPElementRepository;
import ericsson.services.mms.gtp.quota.QMPValidationException;
import ericsson.services.mms.gtp.quota.qmpattributes.QMPAttribute;

import java.util.HashMap;
import java.util.Map;

public class QMPServiceAuthPacket extends QMPPacketBase
{
	/**
	 * Shared, mutable tables keyed by attribute code. The getters return these references
	 * directly, so a change made through any getter is seen by every instance.
	 */
	protected static Map<Integer, QMPAttribute> requestAttributeModel;
	protected static Map<Integer, Boolean>			requestMandatoryModel;
	protected static Map<Integer, QMPAttribute> responseAttributeModel;
	protected static Map<Integer, Boolean>		responseMandatoryModel;
	
  
  /**
   * Runs init once when the class loads. If the repository yields null for any name used there,
   * the getCode call fails and the class cannot be initialized.
   */
  static
  {
      init();
  }
  
  
  /**
   * Replaces all four maps with new ones before filling them, so a second call rebuilds the tables
   * rather than adding to them. Entries are keyed by getCode, so two names sharing a code would
   * leave only the later attribute in the map.
   */
  protected static void init() 
  {
    
      requestAttributeModel      = new HashMap<Integer,QMPAttribute>();
      responseAttributeModel     = new HashMap<Integer,QMPAttribute>();
      requestMandatoryModel      = new HashMap<Integer,Boolean>();
      responseMandatoryModel     = new HashMap<Integer,Boolean>();
      QMPAttribute attribute;
    // Initialize the Request Attribute Model and the required mandatory fields
      attribute = QMPElementRepository.getAttribute("UserIndex");
      requestAttributeModel.put(attribute.getCode(), attribute);
      
      
      attribute = QMPElementRepository.getAttribute("SessionID");
      requestAttributeModel.put(attribute.getCode(), attribute);
     
      attribute = QMPElementRepository.getAttribute("ServiceID");
      requestAttributeModel.put(attribute.getCode(), attribute);
      
      attribute = QMPElementRepository.getAttribute("Quadrans");
      requestAttributeModel.put(attribute.getCode(), attribute);
     
      
      attribute = QMPElementRepository.getAttribute("QualifiedQuadrans");
      requestAttributeModel.put(attribute.getCode(), attribute);
      
      
      attribute = QMPElementRepository.getAttribute("TimeStamp");
      requestAttributeModel.put(attribute.getCode(), attribute);
      
      attribute = QMPElementRepository.getAttribute("SessionType");
      requestAttributeModel.put(attribute.getCode(), attribute);
      
      
      attribute = QMPElementRepository.getAttribute("BillingPlanID");
      requestAttributeModel.put(attribute.getCode(), attribute);
     
      
      attribute = QMPElementRepository.getAttribute("ExtendedUserIndex");
      requestAttributeModel.put(attribute.getCode(), attribute);
      

      attribute = QMPElementRepository.getAttribute("Cause"); 
      requestAttributeModel.put(attribute.getCode(), attribute);
      
      // Only codes that must appear get an entry, and it is always true. Optional ones such as
      // Quadrans, Cause or ExtendedUserIndex in the request are simply absent, so a lookup for
      // them yields null rather than false.
      requestMandatoryModel.put((QMPElementRepository.getAttribute("UserIndex")).getCode(),true);
      requestMandatoryModel.put((QMPElementRepository.getAttribute("SessionID")).getCode(),true);
      requestMandatoryModel.put((QMPElementRepository.getAttribute("ServiceID")).getCode(),true);
    
    
   // Initialize The Response Attribute Model and set the required mandatory fields 
      attribute = QMPElementRepository.getAttribute("UserIndex");
      responseAttributeModel.put(attribute.getCode(), attribute);

      attribute = QMPElementRepository.getAttribute("SessionID");
      responseAttributeModel.put(attribute.getCode(), attribute);
      
      attribute = QMPElementRepository.getAttribute("ServiceID");
      responseAttributeModel.put(attribute.getCode(), attribute);
     
      attribute = QMPElementRepository.getAttribute("Quadrans");
      responseAttributeModel.put(attribute.getCode(), attribute);
     
      attribute = QMPElementRepository.getAttribute("Cause");
      responseAttributeModel.put(attribute.getCode(), attribute);
      
      attribute = QMPElementRepository.getAttribute("ServiceList");
      responseAttributeModel.put(attribute.getCode(), attribute);
      
      attribute = QMPElementRepository.getAttribute("TimeOut");
      responseAttributeModel.put(attribute.getCode(), attribute);
   
      attribute = QMPElementRepository.getAttribute("AuthorizationAction");
      responseAttributeModel.put(attribute.getCode(), attribute);
    
      attribute = QMPElementRepository.getAttribute("ServiceVerify");
      responseAttributeModel.put(attribute.getCode(), attribute);
    
      
      attribute = QMPElementRepository.getAttribute("ExtendedUserIndex");
      responseAttributeModel.put(attribute.getCode(), attribute);
    
      attribute = QMPElementRepository.getAttribute("TariffSwitchTime");
      responseAttributeModel.put(attribute.getCode(), attribute);
    
      attribute = QMPElementRepository.getAttribute("GrantedQuadrans");
      responseAttributeModel.put(attribute.getCode(), attribute);
   
      attribute = QMPElementRepository.getAttribute("ReauthorizationDelay");
      responseAttributeModel.put(attribute.getCode(), attribute);
      
      // The response requires the same three identifiers as the request, plus Quadrans.
      responseMandatoryModel.put((QMPElementRepository.getAttribute("UserIndex")).getCode(),true);
      responseMandatoryModel.put((QMPElementRepository.getAttribute("SessionID")).getCode(),true);
      responseMandatoryModel.put((QMPElementRepository.getAttribute("ServiceID")).getCode(),true);
      responseMandatoryModel.put((QMPElementRepository.getAttribute("Quadrans")).getCode(),true);
    
  }
	
  /**
   * Creates an empty packet; the attribute tables are already filled by the static block.
   */
  public QMPServiceAuthPacket() 
	{
		super();
	}


	/**
	 * Builds a packet from raw bytes through the base constructor, which may reject them with
	 * QMPValidationException.
	 */
	public QMPServiceAuthPacket(byte[] input) throws QMPValidationException 
	{
		super(input);
	}
	
	

	// Implements the Abstract Method in QMPPacketBase
	
	@Override
	public Map<Integer, QMPAttribute> getRequestAttributeModel() 
	{
		// Returns the shared map itself, not a copy.
		return requestAttributeModel;
	}

	@Override
	public Map<Integer, Boolean> getRequestMandatoryModel() 
	{
		return requestMandatoryModel;
	}
	
	
	@Override
	public Map<Integer,QMPAttribute> getResponseAttributeModel() 
	{
		return responseAttributeModel;
	}

	@Override
	
	public Map<Integer,Boolean>  getResponseMandatoryModel() 
	{
		return responseMandatoryModel;
	}

	
	
}
