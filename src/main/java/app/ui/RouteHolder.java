package app.ui;

/**
 * Used to manage meta data about a journey to display.
 */
public final class RouteHolder
{

	public ResourceReader resource;
	public TimetableCache index;
	private JourneyKey owner;
	TimeValue first, last;

	public RouteHolder(JourneyKey owner, ResourceReader res, TimeValue scDate)
	{
		this.owner = owner;
		resource = res;
		index = new TimetableCache(res);
		first = index.getEarliest();

		// A given date replaces the earliest index time only when its minutes are lower.
		if((scDate != null) && (scDate.getMinutes() < first.getMinutes()))
			first = scDate;
		last = index.getLatest();
	}

	public RouteHolder(JourneyKey owner)
	{
		this.owner = owner;
	}

	public synchronized boolean update(TimeValue time)
	{
		// Only owners of kind 0 move the index to the time; all others report true.
		return (owner.kind == 0) ? index.update(time) : true;
	}

}
