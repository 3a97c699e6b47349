package capture

import app.futures.Completer

class RequestState(@JvmField var completer: Completer?)
