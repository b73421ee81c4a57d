package cmg.tools.ffs.plugins.http;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

/**
 * Extends the EntityEnclosingMethod class to override it's behavior
 * to include a GET with a Body.
 */
public class GetWithBodyMethod extends EntityEnclosingMethod 
{
	public GetWithBodyMethod(String urlString) 
	{
		super(urlString);
	}

	/**
	 * The request is sent as GET while the inherited entity handling still writes a request body.
	 */
	@Override
	public String getName() 
	{
		return "GET";
	}

}
