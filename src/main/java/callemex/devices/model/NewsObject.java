package callemex.devices.model;

/**
 * One news item as the server lists it: its number, title and link.
 */
public class NewsObject {
	
	private int no;
	
	private String title;
	
	/**
	 * The link exactly as the server sends it.
	 */
	private String url;
	
	public void setNo(int no) {
		this.no = no;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
