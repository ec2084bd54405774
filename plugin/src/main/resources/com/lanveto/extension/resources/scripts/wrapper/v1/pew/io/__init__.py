"""Inputs and outputs of extension functions: conversions, the Python cache and the data exchange."""
from pew.io.cache import Cache
from pew.io.handler import IOHandler
