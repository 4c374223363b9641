package callemex.devices.model;

/**
 * One price document; its name is also the file name to download and save.
 */
public class PriceObject {
	
	/**
	 * Prices with equal names are saved under the same file name.
	 */
	private String name;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
